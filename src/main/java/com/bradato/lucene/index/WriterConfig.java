/*
 * Builds and holds the writer settings for an index: a commit-logging flag, a zone routing object,
 * an optional default zone name and the list of zone configurations, with a lookup map from fully
 * qualified zone name to config. valueOf reads an Index model, checks zone names and the default
 * zone, and layers writer-wide properties under each zone's own. It always ends with at least one
 * zone, adding a default one when none were configured. setZones is the only place the lookup map
 * is filled, which keeps the zones array and the map in step.
 */
package com.bradato.lucene.index;

import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.IndexProperty;
import com.bradato.configuration.features.core.IndexWriterModel;
import com.bradato.configuration.features.core.ZoneModel;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WriterConfig
{
  /**
   * Shared empty array, used both as the no-zones value and as the type argument for List.toArray,
   * so an empty configuration allocates no new array.
   */
  private static final ZoneConfig[] DEFAULT_ZONES = new ZoneConfig[0];
  
  private String defaultZone = null;

  private ZoneConfig[] zones = DEFAULT_ZONES;
  
  private ZoneRouting routing = new ZoneRouting();

  /** 
   * Map used to cache zone configurations based on zone name.
   */
  private final Map<String, ZoneConfig> zoneMap = new HashMap<>();

  private boolean logCommits = false;

  public boolean isLogCommits()
  {
    return logCommits;
  }

  public void setLogCommits(boolean value)
  {
    this.logCommits = value;
  }
  
  public ZoneRouting getZoneRouting()
  {
    return routing;
  }
  
  public void setZoneRouting(ZoneRouting value)
  {
    this.routing = value;
  }
  
  public String getDefaultZone()
  {
    return defaultZone;
  }

  public void setDefaultZone(String value)
  {
    this.defaultZone = value;
  }

  public ZoneConfig[] getZones()
  {
    return zones;
  }
  
  public void setZones(ZoneConfig ... value)
  {
    // The map is cleared before refilling so names from an earlier call do not linger, and the
    // array is copied so later changes to the caller's array do not alter this config. Null or
    // empty input leaves zero zones and an empty map. If two configs share an fqn, both stay in
    // the array but the map keeps the later one.
    zoneMap.clear();
    if(value != null && value.length > 0)
    {
      this.zones = Arrays.copyOf(value, value.length);
      for(int i=0; i < zones.length; i++)
      {
        zoneMap.put(zones[i].fqn(), zones[i]);
      }
    }
    else
    {
      this.zones = DEFAULT_ZONES;
    }
  }
  
  /**
   * Exact, case-sensitive match on the fully qualified name ("ns/name", or just "name" without a
   * namespace). Returns null for unknown names, or when setZones has not been called.
   */
  public ZoneConfig getZone(String name)
  {
    return zoneMap.get(name);
  }
  
  /**
   * A document's own zone wins; otherwise the default zone is used, which is null when none was
   * set.
   */
  public String getZone(IngestDocument doc)
  {
    String zone = doc.getZone();
    return (zone != null) ? zone : defaultZone;
  }
  
  /**
   * Duplicate detection is case-insensitive on the full name, so zones "Main" and "main" in one
   * namespace are rejected, while the same name in two namespaces is allowed. The default zone
   * must match one of those lowercased full names and is stored lowercased. Routing is taken from
   * the writer model only when a writer is present; otherwise the field's new ZoneRouting stays.
   */
  public static WriterConfig valueOf(Index index) throws BradatoException
  {
    final WriterConfig config = new WriterConfig();
    final List<ZoneConfig> zones = new ArrayList<ZoneConfig>();
    if(index != null && index.isSetWriter())
    {
      final IndexWriterModel model = index.getWriter(); 
      
      // Boolean.parseBoolean treats anything other than "true" in any letter case as false.
      if(model.isSetLogCommits()) config.setLogCommits(Boolean.parseBoolean(model.getLogCommits()));
      
      final Set<String> zoneNames = new HashSet<String>();
      for(ZoneModel zone : model.getZone())
      {
        if(ZoneConfig.checkZoneName(zone.getName()))
        {
          final String zoneName = ZoneConfig.getZoneName(zone.getNamespace(), zone.getName());
          if(zoneNames.add(zoneName.toLowerCase()))
          {
            zones.add(parseZoneConfig(index, zone));
          }
          else
          {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, 
                "Index Feature %s: zone named '%s' is defined more than once", index.getName(), zoneName);
          }
        }
        else
        {
          throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, 
              "Index Feature %s: '%s' is not a legal zone name", index.getName(), zone.getName());
        }
      }
      
      config.setZoneRouting(ZoneRouting.valueOf(model));
      if(model.isSetDefaultZoneName())
      {
        if(zoneNames.contains(model.getDefaultZoneName().toLowerCase()))
        {
          config.setDefaultZone(model.getDefaultZoneName().toLowerCase());
        }
        else
        {
          throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, 
              "Index Feature %s: default zone '%s' is not configured", index.getName(), model.getDefaultZoneName());
        }
      }
    }
    
    // Reached when the index is null, has no writer, or lists no zones. A zone named
    // DEFAULT_ZONE_NAME is built and made the default, and it still picks up writer properties
    // when a writer exists.
    if(zones.size() == 0)
    {
      config.setDefaultZone(ZoneConfig.DEFAULT_ZONE_NAME);
      zones.add(parseZoneConfig(index, IndexFeature.createDefaultZone()));
    }
    
    config.setZones(zones.toArray(DEFAULT_ZONES));
    
    return config;
  }
  
  /**
   * Writer-wide properties are applied first and the zone's own afterwards, so a zone property is
   * applied last and can replace a writer-wide value for the same setting.
   */
  private static ZoneConfig parseZoneConfig(final Index index, final ZoneModel zone) throws BradatoException
  {
    final ZoneConfig config = new ZoneConfig(zone.getNamespace(), zone.getName());
    
    addProperties(config, (index != null) ? index.getWriter() : null);
    addProperties(config, zone.getProperties());
    
    return config;
  }
  
  private static void addProperties(ZoneConfig config, IndexWriterModel value) throws BradatoException
  {
    if(value != null && value.isSetProperties())
    {
      addProperties(config, value.getProperties());
    }
  }
  
  private static void addProperties(ZoneConfig config, List<IndexProperty> value) throws BradatoException
  {
    if(value != null)
    {
      for(IndexProperty property : value)
      {
        try
        {
          // The first failing property stops the loop, and any exception is rewrapped as an
          // invalid-property error that names that property.
          IndexFeature.setProperty(config, property);
        }
        catch(Exception e)
        {
          throw new BradatoException(ConfigurationError.INVALID_PROPERTY_NAME, e,
              "Error setting index config property: %s", property);
        }
      }
    }
  }
}
