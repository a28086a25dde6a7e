/*
 * Turns the stored scale-model text into a map from mode to size, and builds thumbnail file names.
 * parseScaleModels keeps every run of digits as one number, so brackets and commas only separate
 * them. toScaleModelMap then reads that list three numbers at a time.
 */
package helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.ScaleModel;

public final class ThumbnailUtils {

    /** the numbers of the stored scale models, "[[1,100,100],[2,...]]": mode, width, height, mode, ... */
    public static ArrayList<Integer> parseScaleModels(String text) {
        ArrayList<Integer> models = new ArrayList<>();
        // "[[1,100,100],[2,200,150]]" splits into a leading empty piece, which is skipped, then 1,
        // 100, 100, 2, 200, 150; a minus sign would be lost.
        for (String number : text.split("\\D+")) {
            if (!number.isEmpty()) {
                models.add(Integer.valueOf(number));
            }
        }
        return models;
    }

    /** mode to its size, from the list's mode, width, height triples */
    public static Map<Integer, ScaleModel> toScaleModelMap(ArrayList<Integer> models) {
        Map<Integer, ScaleModel> map = new HashMap<>();
        // i + 2 < size keeps only whole triples, so one or two trailing numbers are dropped; a
        // repeated mode keeps its last size.
        for (int i = 0; i + 2 < models.size(); i += 3) {
            map.put(models.get(i), new ScaleModel(models.get(i + 1), models.get(i + 2)));
        }
        return map;
    }

    /** the file's name with the path's hash, the mode and the size before its extension */
    public static String buildThumbnailName(String filePath, int scaleMode, int width, int height) {
        String name = new File(filePath).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name such as ".hidden" whole with no extension; /x/a.png in mode 1 at
        // 100x100 gives a_<hash in hex>_1_100x100.png.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        return base + "_" + Integer.toHexString(filePath.hashCode()) + "_" + scaleMode + "_" + width + "x" + height + extension;
    }
}
