package com.bratarel.print4d.android.persistence;

/**
 * This class represents a assosiation between an external file url and
 * a local resource.
 */
public class FileMapping {
    private String url;
    private String localPath;
    private long timestamp;
    private MimeType mimeType;
    private String metadata;

    /**
     * Creates a new file mapping, identified by given file url and link to given local path file.
     * The timestamp is set to the current time.
     *
     * @param url       the url the mapping is accoiated with.
     * @param localPath the local resource to mp to.
     * @param mimeType  mime type of given local resource file.
     * @param metadata  metadata stored with the mapping.
     */
    public FileMapping(String url, String localPath, MimeType mimeType, String metadata) {
        this(url, localPath, mimeType, metadata, System.currentTimeMillis());
    }

    /**
     * Keeps the given timestamp unchanged. CacheDatabase uses this constructor when restoring a
     * stored row.
     */
    public FileMapping(String url, String localPath, MimeType mimeType, String metadata, long timestamp) {
        this.url = url;
        this.localPath = localPath;
        this.timestamp = timestamp;
        this.mimeType = mimeType;
        this.metadata = metadata;
    }

    /**
     * Getter of the url the mapping is associated with.
     *
     * @return file url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Getter of the timestamp of the mapping.
     *
     * @return timestamp of the mapping.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Setter of the timestamp of the mapping.
     *
     * @param timeStamp timestamp of the mapping.
     */
    public void setTimestamp(long timeStamp) {
        this.timestamp = timeStamp;
    }

    /**
     * Getter of the mime type the mapped local resource.
     *
     * @return mime type the of local resource.
     */
    public MimeType getMimeType() {
        return mimeType;
    }

    /**
     * Getter of local path of the mapped resource file.
     *
     * @return local path to mappped resource.
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Free text stored as is in the database. It may be null.
     */
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * Defines different mime types thta a resource can be.
     */
    public enum MimeType {
        JPEG("image/jpeg"),
        /**
         * The database stores this string, not the constant name. Renaming a constant keeps old
         * rows readable, but changing its string does not.
         */
        STREAM("text/plain");
        private String value;

        MimeType(String value) {
            this.value = value;
        }

        /**
         * Matches the mime string from toString(), not name(). "image/jpeg" gives JPEG, while
         * "JPEG" gives null. A null value also gives null, because equals(null) is false.
         */
        public static MimeType fromString(String value) {
            for (MimeType mime : MimeType.values()) {
                if (mime.toString().equals(value)) {
                    return mime;
                }
            }
            return null;
        }

        /**
         * The string representation of the mime type.
         *
         * @return string rpresentation of mime type.
         */
        @Override
        public String toString() {
            return value;
        }
    }
}
