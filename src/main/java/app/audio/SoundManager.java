/*
 * Plays named sounds with a pan and volume worked out from where each sound sits relative to the
 * renderer's camera, and keeps looped sounds alive per owning object. Callers call playLooped
 * again each frame to refresh a loop's pan, volume and timestamp. update, called each frame, stops
 * any loop not refreshed for more than 0.25 of context.time and drops owners left with no loops.
 * loadSounds must run before play, since play looks sounds up by name in the map it fills.
 */
package app.audio;

import app.Game;
import app.util.Pair;
import app.pool.VectorPool;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SoundManager {

	private final Game context;
	/**
	 * Keyed by file name without extension, as filled by loadSounds.
	 */
	private final Map<String, Sound> sounds = new HashMap<String, Sound>();
	/**
	 * Owner object, then sound name, then a pair of the playing loop's sound id and the
	 * context.time of its last refresh.
	 */
	private final Map<Object, Map<String, Pair<Long, Float>>> loops =
			new HashMap<Object, Map<String, Pair<Long, Float>>>();
	/**
	 * Parallel lists reused across updates: index i pairs an owner with one of its sound names to
	 * remove. Removals are collected here so the maps are not changed while their key sets are
	 * being iterated.
	 */
	private List<Object> toRemoveOwner = new ArrayList<>();
	private List<String> toRemoveSound = new ArrayList<>();

	public SoundManager(Game context) {
		this.context = context;
	}

	/**
	 * Projects the offset onto the normalised up × direction axis and onto up, with the up part
	 * doubled so vertical offset pulls the pan toward the centre. The ratio lies in -1..1 and is
	 * scaled down within 20 units: an offset of 3 along the side axis and 0 up gives 3/3 = 1, then
	 * 1 × 3/20 = 0.15. Both pooled vectors are freed before returning.
	 */
	private float computePan(Vector3 listenerPos, Vector3 listenerUp, Vector3 listenerDir,
							 Vector3 soundPos) {
		Vector3 relativePos = VectorPool.Vector3Pool.obtain();
		Vector3 sideways = VectorPool.Vector3Pool.obtain();
		relativePos.set(soundPos).sub(listenerPos);
		sideways.set(listenerUp).crs(listenerDir).nor();
		float rightDistance = sideways.dot(relativePos);
		float upDistance = 2 * listenerUp.dot(relativePos);
		// A sound at the listener, or straight ahead or behind, gives a magnitude of 0 and is
		// centred.
		float magnitude = (float) Math.sqrt(rightDistance * rightDistance +
				upDistance * upDistance);
		float result = magnitude == 0f ? 0f : rightDistance / magnitude;
		float distance = relativePos.len();
		// Sounds close to the listener are panned less.
		if (distance < 20) {
			result *= distance / 20.0f;
		}
		VectorPool.Vector3Pool.free(relativePos);
		VectorPool.Vector3Pool.free(sideways);
		return result;
	}

	/**
	 * Full volume inside 1 unit; beyond that, d = 1 + 0.02 × (distance − 1) and the result is
	 * (1/d² − 0.2)/0.8. That is 1 at distance 1, about 0.31 at distance 26 (d = 1.5), and clamps
	 * to 0 from about 62.8, where d reaches √5.
	 */
	private float computeAttenuation(Vector3 listenerPos, Vector3 soundPos) {
		float distance = listenerPos.dst(soundPos);
		if (distance < 1f) {
			return 1f;
		}
		distance = 1 + 0.02f * (distance - 1f);
		float attenuation = Math.max(0, (1f / distance / distance - 0.2f) / 0.8f);
		return attenuation;
	}

	public void update() {
		// Clean up loops that haven't played in a while.
		if (context.frameCount % 15 != 0) return;
		Set<Object> keysToRemove = loops.keySet();
		for (Object key : keysToRemove) {
			Map<String, Pair<Long, Float>> value = loops.get(key);
			for (String sound : value.keySet()) {
				Pair<Long, Float> pair = value.get(sound);
				// A loop expires once its last refresh is more than 0.25 behind context.time;
				// fadeOutAll relies on this by backdating every timestamp.
				if (pair.getSecond() + 0.25f < context.time) {
					sounds.get(sound).stop(pair.getFirst());
					toRemoveOwner.add(key);
					toRemoveSound.add(sound);
				}
			}
		}
		for (int i = 0; i < toRemoveSound.size(); i++) {
			loops.get(toRemoveOwner.get(i)).remove(toRemoveSound.get(i));
		}
		toRemoveSound.clear();
		toRemoveOwner.clear();
		// A second pass after the removals drops owners whose maps are now empty, including owners
		// that only ever played one-shot sounds.
		for (Object key : keysToRemove) {
			if (loops.get(key).isEmpty()) {
				toRemoveOwner.add(key);
			}
		}
		for (int i = 0; i < toRemoveOwner.size(); i++) {
			loops.remove(toRemoveOwner.get(i));
		}
		toRemoveOwner.clear();
	}

	/**
	 * Loads every file in the internal sound folder. Two files whose names differ only in
	 * extension leave whichever is listed last. Returns this for chaining.
	 */
	public SoundManager loadSounds() {
		FileHandle[] files = Gdx.files.internal("sound").list();
		for (int i = 0; i < files.length; i++) {
			FileHandle fileHandle = files[i];
			String name = fileHandle.nameWithoutExtension();
			Sound sound = Gdx.audio.newSound(fileHandle);
			sounds.put(name, sound);
		}
		return this;
	}

	public void playLooped(Object source, String name, Vector3 position, float volume, float pitch) {
		play(source, name, position, volume, pitch, true);
	}

	/**
	 * Audio counts as on unless the audioenabled setting is stored as 0.
	 */
	public boolean isDisabled() {
		return context.getSettings().getInt("audioenabled", 1) == 0;
	}

	public void play(Object source, String name, Vector3 position, float volume, float pitch,
                     boolean isLooped) {
		if (isDisabled()) return;
		// An owner map is created on every call, even for one-shot plays; update drops it later if
		// it stays empty.
		if (!loops.containsKey(source)) {
			loops.put(source, new HashMap<String, Pair<Long, Float>>());
		}

		float pan = computePan(context.getRenderer().getCamera().position,
				context.getRenderer().getCamera().up,
				context.getRenderer().getCamera().direction,
				position);
		float persp = computeAttenuation(context.getRenderer().getCamera().position, position);
		volume *= persp;
		Sound s = sounds.get(name);
		long soundId;
		if (isLooped) {
			// An existing loop is reused by its id, so repeated calls adjust it rather than start
			// a second copy.
			if(loops.get(source).containsKey(name)) {
				soundId = loops.get(source).get(name).getFirst();
			}
			else {
				// A zero volume, whether passed in or produced by attenuation beyond about 62.8
				// units, never starts a new loop.
				if (volume == 0) return;
				soundId = s.loop(volume, pitch, pan);
				loops.get(source).put(name, new Pair<>(soundId, context.time));
			}
			// Zero volume on a running loop stops it and forgets it. Otherwise its pitch, pan and
			// volume follow the latest call and its timestamp is refreshed so update keeps it.
			if (volume == 0f) {
				s.stop(soundId);
				loops.get(source).remove(name);
			} else {
				s.setPitch(soundId, pitch);
				s.setPan(soundId, pan, volume);
				loops.get(source).get(name).setSecond(context.time);
			}
		} else {
			s.play(volume, pitch, pan);
		}
	}

	/**
	 * Backdates every loop to -100 so update treats all of them as expired. The stop happens at
	 * once only when the frame count is a multiple of 15; otherwise the next sweeping update does
	 * it.
	 */
	public void fadeOutAll() {
		Set<Object> owners = loops.keySet();
		for (Object owner : owners) {
			Map<String, Pair<Long, Float>> loop = loops.get(owner);
			Set<String> names = loop.keySet();
			for (String name : names) {
				loop.get(name).setSecond(-100f);
			}
		}
		update();
	}
}
