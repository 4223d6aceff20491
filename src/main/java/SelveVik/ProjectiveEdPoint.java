/*
 * Groups three coordinates, each created in the constructor, so a new point starts with no null
 * field.
 */
package SelveVik;

class ProjectiveEdPoint {
    public EdCoordinate first;
    public EdCoordinate second;
    public EdCoordinate third;

    public ProjectiveEdPoint() {
        this.first = new EdCoordinate();
        this.second = new EdCoordinate();
        this.third = new EdCoordinate();
    }
}
