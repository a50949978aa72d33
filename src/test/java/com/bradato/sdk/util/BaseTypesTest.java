/*
 * Tests two utilities: BaseTypesMap and BaseTypesList, which must survive a JAXB round trip with
 * nested values and container references intact, and CalendarField, which reads and shifts
 * calendar fields.
 */
package com.bradato.sdk.util;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class BaseTypesTest {

  @Test
  public void beanPropertiesSurviveXmlBinding() throws Exception {
    // the classes the dynamic bean store binds its property values with
    JAXBContext context = JAXBContext.newInstance(BaseTypesList.class, BaseTypesMap.class, String.class, ContainerPropertyReference.class);
    BaseTypesMap<String, Object> inner = new BaseTypesMap<String, Object>();
    inner.put("enabled", Boolean.TRUE);
    BaseTypesMap<String, Object> map = new BaseTypesMap<String, Object>();
    map.put("name", "scanner");
    map.put("max", 10);
    // Mixed value kinds: a String, an Integer, a list of a String and a Long, a nested map, and a
    // reference.
    map.put("paths", new BaseTypesList<Object>(Arrays.<Object>asList("/a", 2L)));
    map.put("options", inner);
    map.put("store", new ContainerPropertyReference("documentStore"));

    StringWriter xml = new StringWriter();
    context.createMarshaller().marshal(map, xml);
    Object back = context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));

    assertEquals(BaseTypesMap.class, back.getClass());
    // After the round trip the map is equal, keeps its insertion order of keys, and restores the
    // nested list as a BaseTypesList.
    assertEquals(map, back);
    assertEquals("[name, max, paths, options, store]", ((BaseTypesMap<?, ?>) back).keySet().toString());
    assertEquals(BaseTypesList.class, ((BaseTypesMap<?, ?>) back).get("paths").getClass());
  }

  @Test
  public void calendarFieldsCountLikeSql() {
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
    // clear zeroes the seconds and milliseconds, so only the fields set below matter.
    cal.clear();
    cal.set(2015, Calendar.NOVEMBER, 30, 13, 45);
    // MONTH counts from 1, so November reads 11 even though Calendar.NOVEMBER is 10. Day of week
    // is compared with the Calendar constant.
    assertEquals(11, CalendarField.MONTH.get(cal));
    assertEquals(4, CalendarField.QUARTER.get(cal));
    assertEquals(13, CalendarField.HOUR.get(cal));
    assertEquals(Calendar.MONDAY, CalendarField.DAYOFWEEK.get(cal));

    // Adding one quarter moves 30 November 2015 forward three months to February 2016. February
    // 2016 has only 29 days, so the day becomes 29.
    CalendarField.QUARTER.add(cal, 1);
    assertEquals(2016, CalendarField.YEAR.get(cal));
    assertEquals(2, CalendarField.MONTH.get(cal));
    assertEquals(29, CalendarField.DAYOFMONTH.get(cal));
  }
}
