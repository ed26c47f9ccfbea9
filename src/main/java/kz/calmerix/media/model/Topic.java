/*
 * Plain holder of a topic's id and name with settable media and social counts, which stay 0 until
 * set.
 */
package kz.calmerix.media.model;

public class Topic {

    public String id;
    public String name;
    /**
     * Starts at 0; OverviewTest expects 0 for a topic after it has been opened and left.
     */
    private int mediaCount;
    private int socialCount;

    public Topic(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getMediaCount() {
        return this.mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public int getSocialCount() {
        return this.socialCount;
    }

    public void setSocialCount(int socialCount) {
        this.socialCount = socialCount;
    }
}
