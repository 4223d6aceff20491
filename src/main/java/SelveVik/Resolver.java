/*
 * Six operations: list names, describe, read, test existence, resolve a name against a base, and
 * close.
 */
package SelveVik;

import java.util.List;

public interface Resolver
{
  List<String> list() throws Exception;
  
  String describe();
  
  String read(String name, boolean flag) throws Exception;
  
  boolean exists(String name);
  
  String resolve(String name, String base);
  
  void close();
}
