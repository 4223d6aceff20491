package SelveVik;

class VectorTriple {
   public Vector2 first;
   public Vector2 second;
   public Vector2 third;

   /**
    * Starts with three new vectors; the other constructor keeps the given references without
    * copying.
    */
   public VectorTriple() {
      this.first = new Vector2();
      this.second = new Vector2();
      this.third = new Vector2();
   }

   public VectorTriple(Vector2 v1, Vector2 v2, Vector2 v3) {
      this.first = v1;
      this.second = v2;
      this.third = v3;
   }
}
