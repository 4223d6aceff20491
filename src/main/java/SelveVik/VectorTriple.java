/*
 * Groups three EdCoordinate fields: either new default instances, or the given objects stored by
 * reference without copying.
 */
package SelveVik;

class VectorTriple {
   public EdCoordinate first;
   public EdCoordinate second;
   public EdCoordinate third;

   public VectorTriple() {
      this.first = new EdCoordinate();
      this.second = new EdCoordinate();
      this.third = new EdCoordinate();
   }

   public VectorTriple(EdCoordinate v1, EdCoordinate v2, EdCoordinate v3) {
      this.first = v1;
      this.second = v2;
      this.third = v3;
   }
}
