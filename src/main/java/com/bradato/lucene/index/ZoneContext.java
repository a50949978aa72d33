/*
 * Pairs a zone with a snapshot of its main reader and its real-time field reader, under a
 * reference count. Creating a context takes one reference on each reader and starts the context's
 * own count at 1 for the creator. Each incref must be matched by a decref, and the readers are
 * released when the count reaches zero. Static helpers work over arrays of contexts to gather
 * non-empty readers, sum document counts, build the visible-zone key and release every context.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.search.ZoneKey;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class ZoneContext
{
  /**
   * Starts at 1 for the creator's reference; the readers are released in decref when it reaches
   * exactly zero.
   */
  private final AtomicInteger refcount = new AtomicInteger(1);
  
  private final Zone zone;
  private final ZoneReader reader;
  private final ZoneReader realTimeFields;
  
  protected ZoneContext(Zone zone, ZoneReader reader, ZoneReader realTimeFields)
  {
    this.zone = zone;
    this.reader = reader;
    this.realTimeFields = realTimeFields;
    
    LuceneUtils.incref(getClass(), reader);
    LuceneUtils.incref(getClass(), realTimeFields);
  }
  
  public void loadCaches()
  {
    if(reader != null)
    {
      reader.loadCaches();
    }
    if(realTimeFields != null)
    {
      realTimeFields.loadCaches();
    }
  }

  public Zone getZone()
  {
    return zone;
  }
  
  public String getName()
  {
    return zone.getName();
  }
  
  public boolean isVisible()
  {
    return zone.isVisible();
  }
  
  /**
   * A context without a reader counts as empty, so the static sums add 0 for it.
   */
  public int maxDoc()
  {
    return reader == null ? 0 : reader.maxDoc();
  }
  
  public long numDocs()
  {
    return reader == null ? 0 : reader.numDocs();
  }
  
  public ZoneReader getIndexReader()
  {
    return reader;
  }

  public ZoneReader getRealTimeFields()
  {
    return realTimeFields;
  }
  
  public int getReferenceCount()
  {
    return refcount.get();
  }
  
  public ZoneContext incref()
  {
    refcount.incrementAndGet();
    return this;
  }
  
  public void decref()
  {
    if(refcount.decrementAndGet() == 0) close();
  }
  
  private void close()
  {
    LuceneUtils.decref(getClass(), reader);
    LuceneUtils.decref(getClass(), realTimeFields);
  }
  
  public static ZoneContext open(Zone zone, ZoneReader reader, ZoneReader rtf) throws IOException
  {
    return new ZoneContext(zone, reader, rtf);
  }
  
  /**
   * Null arguments keep the current readers. If either reader differs, a new context is built that
   * takes its own reader references; otherwise this context is incref'd and returned. Either way
   * the caller owns one reference on the result and still holds its reference on this context,
   * which it must decref separately.
   */
  public ZoneContext reopen(ZoneReader newReader, ZoneReader newRealTimeFields) throws IOException
  {
    if(newReader == null) newReader = getIndexReader();
    if(newRealTimeFields == null) newRealTimeFields = getRealTimeFields();
    
    if(newReader != getIndexReader())
    {
      return new ZoneContext(zone, newReader, newRealTimeFields);
    }
    else if(newRealTimeFields != getRealTimeFields())
    {
      return new ZoneContext(zone, newReader, newRealTimeFields);
    }
    else
    {
      return incref();
    }
  }
  
  /**
   * Skips contexts whose reader or inner reader is null and compacts the rest in order, so
   * positions may not match the input. For example, three zones with an empty middle one yield a
   * two-element array. When nothing is skipped, the filled array is returned without copying.
   */
  public static ZoneReader[] getIndexReaders(ZoneContext[] zones)
  {
    ZoneReader[] readers = new ZoneReader[zones.length];
    int count = 0;
    for(int i=0; i < zones.length; i++)
    {
      final ZoneReader zone = zones[i].getIndexReader(); 
      if(zone != null && zone.reader != null)
      {
        readers[count++] = zone;
      }
    }
    return count != readers.length ? Arrays.copyOf(readers, count) : readers;
  }
  
  public static ZoneReader[] getRealTimeFields(ZoneContext[] zones)
  {
    ZoneReader[] readers = new ZoneReader[zones.length];
    int count = 0;
    for(int i=0; i < zones.length; i++)
    {
      final ZoneReader zone = zones[i].getRealTimeFields(); 
      if(zone != null && zone.reader != null)
      {
        readers[count++] = zone;
      }
    }
    return count != readers.length ? Arrays.copyOf(readers, count) : readers;
  }
  
  public static void decref(ZoneContext[] readers)
  {
    for(int i=0; i < readers.length; i++)
    {
      if(readers[i] != null) readers[i].decref();
    }
  }
  
  /**
   * Ids are positions in the input array, not in the compacted reader arrays. For example,
   * visibility [true, false, true] gives ids 0 and 2 with a count of 2, in an array sized for all
   * zones.
   */
  public static ZoneKey getDefaultView(ZoneContext[] zones)
  {
    final int[] zoneIds = new int[zones.length];
    int count = 0;
    for(int i=0; i < zones.length; i++)
    {
      if(zones[i].isVisible()) zoneIds[count++] = i;
    }
    return new ZoneKey(zoneIds, count);
  }
  
  /**
   * Summed as an int, unlike numDocs, which sums into a long.
   */
  public static int maxDoc(ZoneContext[] zones)
  {
    int maxDoc = 0;
    for(ZoneContext zone : zones)
    {
      maxDoc += zone.maxDoc();
    }
    return maxDoc;
  }
  
  public static long numDocs(ZoneContext[] zones)
  {
    long numDocs = 0;
    for(ZoneContext zone : zones)
    {
      numDocs += zone.numDocs();
    }
    return numDocs;
  }
}
