package SelveVik;

/**
 * Holds three vectors created at construction, so none starts null.
 */
class ProjectiveEdPoint {
    public Vector2 first;
    public Vector2 second;
    public Vector2 third;

    public ProjectiveEdPoint() {
        this.first = new Vector2();
        this.second = new Vector2();
        this.third = new Vector2();
    }
}
