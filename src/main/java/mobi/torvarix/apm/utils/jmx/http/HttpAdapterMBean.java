/*
 * Dynamic MBean with two readable, writable attributes, a String test and an Integer intTest, kept
 * in fields and reached by name.
 */
package mobi.torvarix.apm.utils.jmx.http;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import mobi.torvarix.apm.utils.jmx.mbeans.AbstractDynamicMBean;

public class HttpAdapterMBean extends AbstractDynamicMBean {

  private String test = "";

  private int intTest = 0;

  public HttpAdapterMBean() {
    super(HttpAdapterMBean.class, "HttpAdapterMBean");
    
    // The type strings String and Integer match the short names HttpAdapter.prepareValue accepts,
    // so an HTTP value for intTest arrives parsed as an Integer.
    attributes.add(new MBeanAttributeInfo("test", "String", "Desc", true, true, false));
    attributes.add(new MBeanAttributeInfo("intTest", "Integer", "Desc", true, true, false));

  }

  /**
   * Unknown names return null instead of throwing AttributeNotFoundException.
   */
  public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
    if (name.equals("test"))
      return test;
    else if (name.equals("intTest"))
      return intTest;
    return null;
  }

  /**
   * Unknown names are ignored; a value of the wrong class fails its cast with ClassCastException.
   */
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
    if (attribute.getName().equals("test"))
      test = (String)attribute.getValue();
    else if (attribute.getName().equals("intTest"))
      intTest = (Integer)attribute.getValue();

  }

  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
