package aldadex.wab.cache;

import unnamed.Output;

/**
 * Shows the label of a resource entry that stands for an error (entry format 7) as a canvas
 * message, in place of the content that is not in the cache.
 */
public class ErrorDisplay {

    public static void show(Output session, String label, byte[] key, boolean persistent) {
        if (label != null) {
            MainCanvas.instance.emitChars(label.toCharArray(), persistent, false);
        }
    }
}
