/*
 * Reads bureau settings from JVM system properties once, when the singleton is built, and answers
 * lookups by destination or by type alias. The constructor first reads the type alias list and
 * each type's destination aliases into a map from destination ID to type. As a side effect it
 * fills typeList, which the later per-type property maps depend on. getProperty resolves a
 * destination to its type, then reads that type's value, falling back to the matching default.
 * getError follows the same path but returns the name of the property consulted, for use in
 * messages.
 */
package com.evvalio.sds.destination;

import com.evvalio.standardinfrastructure.systemlogging.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class DestinationConfigManager 
{
    /**
     * The property keys shared by the default map and every per-type map. The public constants
     * below index into this array, so reordering it changes what each constant means.
     */
    private static final String[] PROP_IDS = { "jndi",
                                               "batch.returninterpreter",
                                               "batch.dispatcheradapter",
                                               "batch.builder",
                                               "batch.dataobject",
                                             };
                                             
	public static final String JNDI_MAPPING             = PROP_IDS[ 0 ];
	public static final String BATCH_RETURN_INTERPRETER = PROP_IDS[ 1 ];
	public static final String BATCH_DISPATCHER_ADAPTER = PROP_IDS[ 2 ];
	public static final String BATCH_BUILDER            = PROP_IDS[ 3 ];
	public static final String BATCH_DATA_OBJECT        = PROP_IDS[ 4 ];
    
    /**
     * Every property read here starts with this prefix; for example, the default for "jndi" is
     * read from "sds.bureau.jndi.default".
     */
    private static final String PROPERTY_PREFIX     = "sds.bureau.";
    private static final String DEFAULT_SUFFIX      = ".default";
    private static final String TYPE_ALIAS_LIST_PROPERTY    = PROPERTY_PREFIX + "types";
    private static final String DESTINATION_ID_PROPERTY_PREFIX = PROPERTY_PREFIX + "id.";
    
    /**
     * Filled only by buildDestinationMap and read by buildTypeMap, so it must be complete before
     * typeMap is built.
     */
    private final List<String>                          typeList;
    private final Map<String, String>                   defaultMap;
    /**
     * Maps a type alias to a map from property key to an entry that holds both the full property
     * name and its value.
     */
    private final Map<String, Map<String, MapEntry>>    typeMap;
    /**
     * Maps a destination ID to its type alias. If one ID is listed under two types, the type read
     * later replaces the earlier one.
     */
    private final Map<String, String>                   destinationMap;
        
    private static DestinationConfigManager instance = null;
    
    protected DestinationConfigManager()
    {
        typeList = new ArrayList<String>();
        Message.trace( "DestinationConfigManager() - " +
                "Initialising SDS Destination Configuration Manager" );
        // This call must come before buildTypeMap, because it populates typeList, which
        // buildTypeMap iterates.
        destinationMap = buildDestinationMap();
        defaultMap = buildDefaultMap();
        typeMap = buildTypeMap();
    }
    
    public static DestinationConfigManager getInstance() 
    {
        // Locking on the class lets only one caller build the instance. Properties are read once,
        // so later changes to system properties are not seen.
        synchronized (DestinationConfigManager.class) {
            if (instance == null) 
            {
                instance = new DestinationConfigManager();
            }
         }
         return instance;
    }
    
    public String getDefaultProperty( String prop )
    {
        // Returns null when no non-empty default was configured, because buildDefaultMap stores
        // only non-empty values.
        return defaultMap.get( prop );
    }
    
    public String getProperty( Destination dest,
                               String prop )
    {
        return getProperty( dest.getArea().getScope().getName(),
                            dest.getDestinationId(),
                            prop );
    }
    
    public String getProperty( String destScope,
                               String destId,
                               String prop )
    {
        // An unknown destination ID yields a null type, which finds no entry in typeMap, so only
        // defaults are returned.
        String type = destinationMap.get( getDestId( destScope, destId ) );
        return getPropertyByType( type, prop );
    }
    
    public String getPropertyByType( String type, String prop )
    {
        String value;
        // A type with no non-empty values still has an empty map here, so the fallback below also
        // covers missing keys.
        Map propertyMap = (Map) typeMap.get( type );
        
        if( propertyMap != null )
        {
            MapEntry entry = (MapEntry) propertyMap.get( prop );
            value = entry != null ? entry.value : null;
            // Entries are stored only with non-empty values, so in practice only a missing entry
            // reaches this fallback.
            if( value == null || value.equals( "" ) )
            {
                value = getDefaultProperty( prop );
            }
        }
        else
        {
            value = getDefaultProperty( prop );
        }
        
        return value;
    }
    
    public String getError( Destination dest,
                               String prop )
    {
        return getError( dest.getArea().getScope().getName(),
                            dest.getDestinationId(),
                            prop );
    }
    
    public String getError( String destScope,
                               String destId,
                               String prop )
    {
        String type = destinationMap.get( getDestId( destScope, destId ) );
        return getErrorByType( type, prop );
    }
    
    public String getErrorByType( String type, String prop )
    {
        String property;
        // Mirrors getPropertyByType, but reads the stored property name instead of the value.
        Map propertyMap = (Map) typeMap.get( type );
        
        if( propertyMap != null )
        {
            MapEntry entry = (MapEntry) propertyMap.get( prop );
            property = entry != null ? entry.name : null;
            if( property == null || property.equals( "" ) )
            {
                property = getDefaultError( prop );
            }
        }
        else
        {
            property = getDefaultError( prop );
        }
        
        // For type "x" and key "jndi" with a value set, this returns "property
        // 'sds.bureau.jndi.x'"; otherwise it returns the default's name, "property
        // 'sds.bureau.jndi.default'".
        return "property '" + property + "'";
    }
    
    public String getDefaultError( String prop )
    {
        // Builds the name whether or not that default exists, so the result is never null.
        return PROPERTY_PREFIX + prop + DEFAULT_SUFFIX;
    }
    
    private Map<String, String> buildDestinationMap()
    {
        Map<String, String> map = new HashMap<String, String>();
        
        String typeAliasListString = System.getProperty( TYPE_ALIAS_LIST_PROPERTY );
        
        if( typeAliasListString == null || typeAliasListString.equals( "" ) )
        {
            Message.trace( "DestinationConfigManager: " +
                    "No type aliases found in property '" + TYPE_ALIAS_LIST_PROPERTY + "'. " +
                    "All bureaux will access default values." );
        }
        else
        {
            // Splits on commas, spaces and tabs and skips empty tokens, so "a, b" yields the types
            // "a" and "b".
            StringTokenizer tokenizer = new StringTokenizer( typeAliasListString, ", \t" );
            while( tokenizer.hasMoreTokens() )
            {
                String typeAlias = tokenizer.nextToken();
                typeList.add( typeAlias );
                buildDestAliasMap( map, typeAlias );
            }
        }
        
        return map;
    }
    
    private void buildDestAliasMap( Map<String, String> map, String type )
    {
        // Destination aliases for a type come from "sds.bureau." plus the type name.
        String destAliasListString = System.getProperty( PROPERTY_PREFIX + type );
        
        if( destAliasListString == null || destAliasListString.equals( "" ) )
        {
            Message.trace( "DestinationConfigManager: " +
                    "No destination aliases found in property '" + PROPERTY_PREFIX + type + "'. " +
                    "All bureaux will access default values." );
        }else{
            StringTokenizer tokenizer = new StringTokenizer( destAliasListString, ", \t" );
            while( tokenizer.hasMoreTokens() )
            {
                String alias = tokenizer.nextToken();
                // Each alias is resolved to a real destination ID through "sds.bureau.id." plus
                // the alias. Aliases without an ID are alarmed and skipped, so they never reach
                // the map.
                String destID = System.getProperty( DESTINATION_ID_PROPERTY_PREFIX + alias );
                
                if( destID == null || destID.equals( "" ) )
                {
                    Message.alarm(  "DestinationConfigManager: " +
                            "Invalid destination ID specified for '" + DESTINATION_ID_PROPERTY_PREFIX + alias + "'." );
                }
                else
                {
                    map.put( destID, type );
                }
            }
        }
    }
    
    private Map<String, String> buildDefaultMap()
    {
        Map<String, String> map = new HashMap<String, String>();
        // A missing default raises an alarm but does not stop construction; lookups for that key
        // then fall back to null.
        for( String key : PROP_IDS )
        {
            String property = PROPERTY_PREFIX + key + DEFAULT_SUFFIX;
            String defaultValue = System.getProperty( property );
            
            if( defaultValue == null || defaultValue.equals( "" ) )
            {
                Message.alarm(  "DestinationConfigManager: " +
                        "Default value not specified for property '" + property + "'." );
            }
            else
            {
                map.put( key, defaultValue );
            }
        }
        
        return map;
    }
    
    private Map<String, Map<String, MapEntry>> buildTypeMap()
    {
        Map<String, Map<String, MapEntry>> map = new HashMap<String, Map<String, MapEntry>>();
        for( String type : typeList )
        {
            map.put( type, buildPropertyMap( type ) );
        }
        return map;
    }
    
    private Map<String, MapEntry> buildPropertyMap( String type )
    {
        Map<String, MapEntry> map = new HashMap<String, MapEntry>();
        for( String key : PROP_IDS )
        {
            // Per-type names put the type last: key "batch.builder" for type "x" is read from
            // "sds.bureau.batch.builder.x".
            String property = PROPERTY_PREFIX + key + "." + type;
            String value = System.getProperty( property );
            
            if( value == null || value.equals( "" ) )
            {
                Message.trace(  "DestinationConfigManager: " +
                        "Value not specified for property '" + property + "'." );
            }
            else
            {
                // The full property name is kept alongside the value so that getErrorByType can
                // report which property applied.
                map.put( key, new MapEntry( property, value ) );
            }
        }
        
        return map;
    }
    
    /* The destination ID is used directly as the lookup key; the scope is ignored.
     */
    private String getDestId( String scope,
                              String id )
    {
    	return id;
    }
    
    /**
     * Pairs a resolved property name with its value. It is stored only when the value is
     * non-empty.
     */
    private class MapEntry 
    {
        private final String name;
        private final String value;
        
        MapEntry( String name, String value )
        {
            this.name = name;
            this.value = value;
        }
    }
}
