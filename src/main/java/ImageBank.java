import javax.microedition.lcdui.Image;

/**
 * The images of the game, one slot per name in a fixed table; the slot index is the image id.
 * Image "name" is the resource "/name.png". A file that is missing leaves its slot null.
 */
public class ImageBank {
    // Logo2 has no file: the splash shows logos until the first missing one.
    private static final String[] names = {
            "ok", "Logo1", "Logo2", "loading",
            "tasklabel", "back", "icon", "ui1", "ui2", "ui5", "ui7", "ui8", "ui9", "ui10", "menu3", "ck",
            "mini", "msn", "ui3", "ui4", "ui12", "mail", "p2", "n1", "n2", "n3", "ks",
            "tb", "p1", "tl", "ta", "menu1", "menu2", "menuS", "ui11",
            "go", "zi", "end1", "end2", "end3", "end4", "mg1", "mg2", "mg3", "galaxy", "city",
            "star1", "star2", "star3", "star4", "star5", "star6", "star7", "star8", "star9", "star10",
            "head0", "head1", "mineral", "tile0", "tile1"
    };
    public static int imageCount = names.length;
    public static Image[] images = new Image[imageCount];
    // Images found but not loaded yet; the loading screen preloads them.
    private static boolean[] wanted = new boolean[imageCount];

    /** The id of a name in the table, or -1. */
    public static int find(String name) {
        for (int i = imageCount - 1; i >= 0; i--) {
            if (names[i].equals(name)) {
                wanted[i] = true;
                return i;
            }
        }
        return -1;
    }

    public static int load(String name) {
        int id = find(name);
        read(id);
        return id;
    }

    public static void release(String name) {
        unload(find(name));
    }

    public static void unload(int id) {
        if (id > -1) {
            images[id] = null;
            wanted[id] = false;
        }
    }

    public static void trim() {
        System.gc();
    }

    public void hold(int id) {
        read(id);
    }

    /** Loads image id if it was found; ids past the table are ignored. */
    public void preload(int id) {
        if (id < imageCount && wanted[id]) {
            read(id);
        }
    }

    private static void read(int id) {
        try {
            if (images[id] == null) {
                images[id] = Image.createImage("/" + names[id] + ".png");
            }
        } catch (Exception e) {
            // no such file (or no such id): the slot stays null
        }
    }
}
