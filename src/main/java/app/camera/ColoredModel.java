/*
 * Loads a Wavefront OBJ file into a one-mesh libGDX model and lets callers recolor its named
 * object groups afterward. load runs the nested parser, which records the group name, a white
 * color and the starting vertex for each o line, and then copies the mesh's vertices into a float
 * array. tintGroup writes packed colors into that array for the matching groups' vertex ranges.
 * refreshMesh uploads the array to the mesh, so colors change on screen only after it runs. The
 * three group lists are parallel: index i of names, starts and colors describes the same group.
 */
package app.camera;

import app.Game;
import render.attribute.PhonyFogAttribute;
import render.attribute.ProjectShadowAttribute;
import render.attribute.WaterAttribute;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

import java.util.ArrayList;
import java.util.List;

public class ColoredModel {
  /**
   * CPU copy of the mesh vertices, edited by tintGroup and pushed by refreshMesh; null when the
   * public constructor is used.
   */
  private float[] vertexData;
  private List<String> groupNames;
  /**
   * Starting vertex of each group in file order; a group ends where the next one starts.
   */
  private List<Integer> groupStarts;
  private List<Color> groupColors;
  private Model model;

  /**
   * Fills the caller's lists during buildParts, which is why load passes in the same lists it
   * later hands to ColoredModel.
   */
  private static class ObjParser extends ModelBuilderBase {
    private FileHandle file;
    private List<String> names;
    private List<Integer> starts;
    private List<Color> colors;

    public ObjParser(FileHandle file, List<String> names, List<Integer> starts, List<Color> colors, boolean water, boolean projectShadow) {
      this.file = file;
      this.names = names;
      this.starts = starts;
      this.colors = colors;
      // The base material is white diffuse and specular with fog; water and projected-shadow
      // attributes are added only when requested.
      Material m = new Material(ColorAttribute.createDiffuse(Color.WHITE), ColorAttribute.createSpecular(Color.WHITE), PhonyFogAttribute.create());
      if (water) {
        m.set(WaterAttribute.create());
      }
      if (projectShadow) {
        m.set(ProjectShadowAttribute.create());
      }
      // 29 = position | packed color | normal | texture coordinates
      addPart(m, "model", 29);
    }

    /**
     * Blank fields read as 0 instead of throwing.
     */
    private float parseFloat(String s) {
      if (s.trim().isEmpty()) {
        return 0;
      }
      return Float.parseFloat(s.trim());
    }

    // OBJ indices are 1-based
    private float parseIndex(String s) {
      if (s.trim().isEmpty()) {
        return 0;
      }
      // Converts to a 0-based index, e.g. "3" gives 2; a blank field gives 0, the first entry.
      return Integer.parseInt(s.trim()) - 1;
    }

    @Override
    public void buildParts(Game game) {
      // Splitting on newline alone leaves a carriage return on CRLF lines; the trims in
      // parseFloat, parseIndex and the group name absorb it.
      String[] lines = file.readString().split("\n");
      // Flat lists: vertex k has its position at 3k..3k+2, its texture coordinate at 2k..2k+1 and
      // its normal at 3k..3k+2.
      List<Float> positions = new ArrayList<>();
      List<Float> uvs = new ArrayList<>();
      List<Float> norms = new ArrayList<>();

      // Holds the part's vertex count from the most recent o line; stays -1 for faces that come
      // before any o line.
      int groupStart = -1;
      for (int i = 0; i < lines.length; i++) {
        String[] parts = lines[i].split(" ");
        if (parts[0].equals("o")) {
          names.add(parts[1].trim());
          colors.add(new Color(Color.WHITE));
          // Taken before the group's faces are added, so it is the index of the group's first
          // vertex; e.g. if earlier groups added 120 vertices, this group starts at 120.
          groupStart = getPart("model").getVertexCount();
          starts.add(groupStart);
        } else if (parts[0].equals("v")) {
          positions.add(parseFloat(parts[1]));
          positions.add(parseFloat(parts[2]));
          positions.add(parseFloat(parts[3]));
        } else if (parts[0].equals("vt")) {
          uvs.add(parseFloat(parts[1]));
          uvs.add(parseFloat(parts[2]));
        } else if (parts[0].equals("vn")) {
          norms.add(parseFloat(parts[1]));
          norms.add(parseFloat(parts[2]));
          norms.add(parseFloat(parts[3]));
        } else if (parts[0].equals("f")) {
          String[] v0Data = parts[1].split("/");
          String[] v1Data = parts[2].split("/");
          String[] v2Data = parts[3].split("/");

          int v0PosIdx = (int) parseIndex(v0Data[0]);
          int v1PosIdx = (int) parseIndex(v1Data[0]);
          int v2PosIdx = (int) parseIndex(v2Data[0]);
          // A missing texture or normal index, as in 3//5 or a bare 3, falls back to entry 0; e.g.
          // 2/1/3 reads position floats 3 to 5, texture floats 0 to 1 and normal floats 6 to 8.
          int v0UvIdx = v0Data.length > 1 && v0Data[1].length() > 0 ? (int) parseIndex(v0Data[1]) : 0;
          int v1UvIdx = v1Data.length > 1 && v1Data[1].length() > 0 ? (int) parseIndex(v1Data[1]) : 0;
          int v2UvIdx = v2Data.length > 1 && v2Data[1].length() > 0 ? (int) parseIndex(v2Data[1]) : 0;
          int v0NormIdx = v0Data.length > 2 && v0Data[2].length() > 0 ? (int) parseIndex(v0Data[2]) : 0;
          int v1NormIdx = v1Data.length > 2 && v1Data[2].length() > 0 ? (int) parseIndex(v1Data[2]) : 0;
          int v2NormIdx = v2Data.length > 2 && v2Data[2].length() > 0 ? (int) parseIndex(v2Data[2]) : 0;
          // When the file has no vt lines, every vertex gets texture coordinates 0,0; both
          // branches read normals, so the file needs at least one vn line before its faces.
          if (uvs.isEmpty()) {
            getPart("model").addIndexedTriangle(
                groupStart,
                positions.get(v0PosIdx * 3 + 0),
                positions.get(v0PosIdx * 3 + 1),
                positions.get(v0PosIdx * 3 + 2),
                norms.get(v0NormIdx * 3 + 0),
                norms.get(v0NormIdx * 3 + 1),
                norms.get(v0NormIdx * 3 + 2),
                0,
                0,
                positions.get(v1PosIdx * 3 + 0),
                positions.get(v1PosIdx * 3 + 1),
                positions.get(v1PosIdx * 3 + 2),
                norms.get(v1NormIdx * 3 + 0),
                norms.get(v1NormIdx * 3 + 1),
                norms.get(v1NormIdx * 3 + 2),
                0,
                0,
                positions.get(v2PosIdx * 3 + 0),
                positions.get(v2PosIdx * 3 + 1),
                positions.get(v2PosIdx * 3 + 2),
                norms.get(v2NormIdx * 3 + 0),
                norms.get(v2NormIdx * 3 + 1),
                norms.get(v2NormIdx * 3 + 2),
                0,
                0
            );
          } else {
            getPart("model").addIndexedTriangle(
                groupStart,
                positions.get(v0PosIdx * 3 + 0),
                positions.get(v0PosIdx * 3 + 1),
                positions.get(v0PosIdx * 3 + 2),
                norms.get(v0NormIdx * 3 + 0),
                norms.get(v0NormIdx * 3 + 1),
                norms.get(v0NormIdx * 3 + 2),
                uvs.get(v0UvIdx * 2 + 0),
                uvs.get(v0UvIdx * 2 + 1),
                positions.get(v1PosIdx * 3 + 0),
                positions.get(v1PosIdx * 3 + 1),
                positions.get(v1PosIdx * 3 + 2),
                norms.get(v1NormIdx * 3 + 0),
                norms.get(v1NormIdx * 3 + 1),
                norms.get(v1NormIdx * 3 + 2),
                uvs.get(v1UvIdx * 2 + 0),
                uvs.get(v1UvIdx * 2 + 1),
                positions.get(v2PosIdx * 3 + 0),
                positions.get(v2PosIdx * 3 + 1),
                positions.get(v2PosIdx * 3 + 2),
                norms.get(v2NormIdx * 3 + 0),
                norms.get(v2NormIdx * 3 + 1),
                norms.get(v2NormIdx * 3 + 2),
                uvs.get(v2UvIdx * 2 + 0),
                uvs.get(v2UvIdx * 2 + 1)
            );
          }
        }
      }
    }
  }

  /**
   * The three lists start empty and are filled while buildModel runs the parser, so they hold data
   * only once the model has been built.
   */
  public static ColoredModel load(FileHandle objFile, Game g, boolean isWater, boolean receiveProjectedShadow) {
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Color> colors = new ArrayList<>();
    ArrayList<Integer> starts = new ArrayList<>();
    ObjParser mb = new ObjParser(objFile, names, starts, colors, isWater, receiveProjectedShadow);
    ColoredModel ret = new ColoredModel(mb.buildModel(g));
    ret.groupStarts = starts;
    ret.groupNames = names;
    ret.groupColors = colors;
    // Nine floats per vertex: three position, three normal, two texture coordinates and one packed
    // color, so a mesh of 100 vertices gives a 900-float array.
    ret.vertexData = new float[ret.model.meshes.get(0).getNumVertices() * 9];
    // Copies the built mesh's vertices so that later tinting edits start from the loaded data.
    ret.model.meshes.get(0).getVertices(ret.vertexData);
    return ret;
  }

  /**
   * Uploads the whole array, including any tinted colors; does nothing for a ColoredModel built
   * straight from a Model.
   */
  public void refreshMesh() {
    if (model == null || vertexData == null) {
      return;
    }
    model.meshes.get(0).updateVertices(0, vertexData);
  }

  /**
   * Instances refer to this model's mesh, so tints refreshed later also appear on instances
   * created earlier.
   */
  public ModelInstance createInstance() {
    return new ModelInstance(model);
  }

  /**
   * Edits only vertexData and groupColors, so call refreshMesh afterward to see the change;
   * returns this so calls can be chained.
   */
  public ColoredModel tintGroup(String name, Color color) {
    if (model == null) return this;
    if (groupNames == null) return this;
    for (int i = 0; i < groupNames.size(); i++) {
      // Matches on the text before the first dot, so group Seat.001 is tinted by Seat or by
      // Seat_Cube, and every matching group is tinted; a name made only of dots splits to an empty
      // array and is skipped.
      String[] parts = groupNames.get(i).split("\\.");
      if (parts.length == 0) {
        continue;
      }
      if (name.equals(parts[0]) || name.equals(parts[0] + "_Cube")) {
        // set copies the values, so later changes to the caller's Color do not reach the stored
        // one.
        groupColors.get(i).set(color);
        int vStart = groupStarts.get(i);
        // The last group runs to the mesh's vertex count; e.g. starts 0, 120 and 300 in a
        // 450-vertex mesh give group 1 vertices 120 to 299, whose colors sit at floats 1088, 1097
        // and so on.
        int vEnd = i + 1 < groupStarts.size() ? groupStarts.get(i + 1) : model.meshes.get(0).getNumVertices();
        // each vertex is 9 floats; the packed color is the last one
        for (int v = vStart; v < vEnd; v++) {
          vertexData[v * 9 + 8] = color.toFloatBits();
        }
      }

      if (i == groupNames.size() - 1) {
        return this;
      }
    }
    return this;
  }

  /**
   * Built this way, the group lists and vertexData stay null, so tintGroup and refreshMesh do
   * nothing.
   */
  public ColoredModel(Model m) {
    model = m;
  }
}
