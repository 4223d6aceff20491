package SelveVik;

public interface LifecycleListener {
  void handle(QueryNode2 node) throws Exception;
  void start() throws Exception;
  void stop() throws Exception;
}
