package SelveVik;

public interface TransformContext extends Releasable {

  String getName();

  Dimensions getProperties();

  void setInput(ResultList2 input);

  boolean isReady();

  void transform(ResultList2 input, ResultList2 output) throws Exception;
}
