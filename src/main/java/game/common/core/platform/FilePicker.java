package game.common.core.platform;

/**
 * The platform's way to save a track file for the user and to let the user pick one to open.
 */
public abstract class FilePicker {
    public interface Callback {
        /**
         * Brings the picked file's text, or the error that stopped it from being read.
         */
        void onResult(String result, Exception error);
    }

    public abstract boolean save(String fileName, String data);

    /**
     * Asks the user for a file; its text reaches the callback, possibly later.
     */
    public abstract String openFilePicker(String fileName, Callback callback);
}
