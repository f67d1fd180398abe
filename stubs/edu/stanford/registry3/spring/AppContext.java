/*
 * Stand-in for the registry's Spring context holder, which no registry serves. It builds one
 * Spring context from harvester-context.xml on the class path and hands out its beans.
 */
package edu.stanford.registry3.spring;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AppContext {

  private static ClassPathXmlApplicationContext context;

  public static synchronized Object getBean(String name) {
    if (context == null) {
      context = new ClassPathXmlApplicationContext("harvester-context.xml");
    }
    return context.getBean(name);
  }
}
