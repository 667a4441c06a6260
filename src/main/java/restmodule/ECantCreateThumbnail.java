package restmodule;

/**
 * Thrown when no thumbnail could be made for a photo to upload.
 */
public class ECantCreateThumbnail extends Exception {

    public ECantCreateThumbnail() {
        super();
    }
}
