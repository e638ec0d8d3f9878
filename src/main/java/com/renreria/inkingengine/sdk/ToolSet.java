/*
 * Reads a JSON asset into three arrays of configurations (rendering, dynamics and tools), sorts
 * each by identifier and answers lookups over them. load reads the whole asset as UTF-8 text and
 * parses the renderingConfigs, dynamicsConfigs and tools arrays in that order, so it must run
 * before any getter or lookup returns data. Before the first load the arrays are null and every
 * lookup returns null. A tool refers to one rendering and one dynamics configuration by
 * identifier, and getRendererConfigByTool and getDynamicsConfigByTool follow those references.
 * Read and parse failures surface as ToolConfigurationException.
 */
package com.renreria.inkingengine.sdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for delivering the tool configurations defined in a JSON file.
 */
public class ToolSet {
  
    private static final String TAG = ToolSet.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Asset path passed to AssetManager.open in load; it is fixed at construction, so every load
     * call rereads the same asset.
     */
    private final String jsonRessourceName;

    /**
     * Keys looked up in the JSON text. The top level must hold renderingConfigs, dynamicsConfigs
     * and tools arrays, because load fetches each with getJSONArray, which throws JSONException
     * when the key is absent.
     */
    private static final String JSON_TOOLS = "tools";
    private final static String JSON_IDENTIFIER = "identifier";
    private static final String JSON_NAME = "name";
    private static final String JSON_RENDERERID = "rendererId";
    private static final String JSON_DYNAMICSID = "dynamicsId";
    
    private static final String JSON_RENDERINGCONFIGS = "renderingConfigs";
    private static final String JSON_WETEDGES = "wetEdges";
    private static final String JSON_BLENDMODE = "blendMode";
    private static final String JSON_LAYERBLENDMODE = "layerBlendMode";
    private static final String JSON_SHAPEFILLMETHOD = "shapeFillMethod";
    private static final String JSON_ENABLED = "enabled";
    private static final String JSON_SCATTERMETHOD = "scatterMethod";
    
    private static final String JSON_DYNAMICSCONFIGS = "dynamicsConfigs";
    private static final String JSON_ALPHACONSTANTVALUE = "alphaConstantValue";
    private static final String JSON_RADIUSCONSTANTVALUE = "radiusConstantValue";
    private static final String JSON_PRESSURECONFIG = "pressureConfig";
    private static final String JSON_RADIUSCONFIG = "radiusConfig";
    private static final String JSON_ALPHACONFIG = "alphaConfig";
    private static final String JSON_FUNCTION = "function";
    private static final String JSON_FUNCTIONPARAMETER = "functionParameter";
    private static final String JSON_MINVALUE = "minValue";
    private static final String JSON_MAXVALUE = "maxValue";
    private static final String JSON_INITIALVALUE = "initialValue";
    private static final String JSON_FINALVALUE = "finalValue";
    private static final String JSON_SMOOTHING = "smoothing";
    private static final String JSON_ALPHA = "alpha";
    private static final String JSON_BETA = "beta";
    
    private static final String JSON_MINVELOCITY = "minVelocity";
    private static final String JSON_MAXVELOCITY = "maxVelocity";
    private static final String JSON_MINPRESSURE = "minPressure";
    private static final String JSON_MAXPRESSURE = "maxPressure";
    
    private static final String JSON_MINMOVEMENT = "minMovement";
    
    private static final String JSON_GRADIENTANTIALIAZINGENABLED = "gradientAntialiasingEnabled";
    
    private static final String JSON_FLIP = "flip";
    private static final String JSON_ROTATEALONGTRAJECTORY = "rotateAlongTrajectory";
    private static final String JSON_FILLTEXTURE = "fillTexture";
    private static final String JSON_SHAPETEXTURE = "shapeTexture";
    private static final String JSON_SHAPETEXTURES = "shapeTextures";
    private static final String JSON_BUILDUP = "buildup";
    private static final String JSON_RANDOMIZEFILL = "randomizeFill";
    private static final String JSON_ROTATERANDOM = "rotateRandom";
    private static final String JSON_SPACING = "spacing";
    private static final String JSON_SCATTERING = "scattering";

	/**
	 * Filled by load, each sorted by ascending identifier, and null until load reaches the
	 * matching assignment. The three are assigned one after another, so a load that fails in the
	 * dynamics or tools section has already replaced renderingConfigs.
	 */
	private RenderingConfig[] renderingConfigs;
    private DynamicsConfig[] dynamicsConfigs;
    private ToolConfig[] toolConfigs;
    
    /**
     * Constructor for the {@link ToolSet} class.
     * 
     * @param jsonRessourceName
     *            the name of the JSON file containing the definitions
     */
    public ToolSet(String jsonRessourceName) {
        // Only stores the name; nothing is read until load is called with a Context.
        this.jsonRessourceName = jsonRessourceName;
    }
    
    /**
     * Loads the tool definitions from the JSON file.
     * @param context
     *            the context of the application
     * @throws ToolConfigurationException
     *             if an error occurs
     */
    public void load(Context context) throws ToolConfigurationException {
        // Declared outside the try so the finally block can close it; if open throws, bis stays
        // null and the empty catch in finally absorbs the resulting exception.
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(context.getAssets().open(jsonRessourceName));
            StringBuffer out = new StringBuffer();
            // Decodes as UTF-8 and rebuilds the text line by line, appending '\n' after each line,
            // so the parser sees the same JSON tokens whatever line endings the asset used.
            BufferedReader in = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
            String s = in.readLine();

            while (s != null) {
            	out.append(s).append('\n');
            	s = in.readLine();
            }
            final String jsonData = out.toString();
            
            // Closes the stream as soon as the text is in memory, before parsing; the finally
            // block closes it again on every path, which also covers exceptions thrown while
            // reading.
            try {bis.close();} catch (Exception e) {}
            
            ArrayList<RenderingConfig> renderingConfigList = new ArrayList<RenderingConfig>();
            ArrayList<DynamicsConfig> dynamicsConfigList = new ArrayList<DynamicsConfig>();
            try {
                JSONObject json = new JSONObject(jsonData);
                
                // Rendering entries are parsed first. Each needs an identifier, while wetEdges,
                // name, blendMode and layerBlendMode are read with false or empty-string fallbacks
                // passed to JsonHelper.
                JSONArray renderingConfigArray = json.getJSONArray(JSON_RENDERINGCONFIGS);
                for(int i = 0; i <renderingConfigArray.length(); ++i) {
                    JSONObject object = renderingConfigArray.getJSONObject(i);
                    
                    RenderingConfig renderingConfig = new RenderingConfig();
                    renderingConfig.setIdentifier(JsonHelper.getInt(object, JSON_IDENTIFIER));
                    renderingConfig.setWetEdges(JsonHelper.getBoolean(object, JSON_WETEDGES,false));
                    renderingConfig.setName(JsonHelper.getString(object, JSON_NAME, ""));
                    renderingConfig.setBlendMode(JsonHelper.getString(object, JSON_BLENDMODE, ""));
                    renderingConfig.setLayerBlendMode(JsonHelper.getString(object, JSON_LAYERBLENDMODE, ""));
                    
                    // A method counts as enabled only if its key is present and its enabled flag
                    // is true. Once the key is present, getBoolean throws JSONException if enabled
                    // is missing, so the flag is required inside the object. enableShapeFillMethod
                    // must run before the setter, since getShapeFillMethod returns null until
                    // then.
                    boolean shapeFillMethodEnabled = object.has(JSON_SHAPEFILLMETHOD);
                    if(shapeFillMethodEnabled) {
                        JSONObject shapeFillMethodConfigJSON = object.getJSONObject(JSON_SHAPEFILLMETHOD);
                        shapeFillMethodEnabled = shapeFillMethodEnabled && shapeFillMethodConfigJSON.getBoolean(JSON_ENABLED);
                        if(shapeFillMethodEnabled) {
                            renderingConfig.enableShapeFillMethod();
                        
                            renderingConfig.getShapeFillMethod().setGradientAntialiazingEnabled(shapeFillMethodConfigJSON.getBoolean(JSON_GRADIENTANTIALIAZINGENABLED));
                        }
                    }
                    
                    // Same presence-plus-flag check as the shape fill method. Once scatter is
                    // enabled, rotateAlongTrajectory and fillTexture are required keys, because
                    // getBoolean and getString throw JSONException when they are missing.
                    boolean scatterMethodEnabled = object.has(JSON_SCATTERMETHOD);
                    if(scatterMethodEnabled) {
                        JSONObject scatterMethodConfigJSON = object.getJSONObject(JSON_SCATTERMETHOD);
                        scatterMethodEnabled = scatterMethodEnabled && scatterMethodConfigJSON.getBoolean(JSON_ENABLED);
                        if(scatterMethodEnabled) {
                            renderingConfig.enableScatterMethod();
                            
                            renderingConfig.getScatterMethod().setRotateAlongTrajectory(scatterMethodConfigJSON.getBoolean(JSON_ROTATEALONGTRAJECTORY));
                            renderingConfig.getScatterMethod().setFillTextureFilename(scatterMethodConfigJSON.getString(JSON_FILLTEXTURE));
                            
                            // shape texture list can be defined by keyword shapeTexture or shapeTextures
                            if(scatterMethodConfigJSON.has(JSON_SHAPETEXTURES)) {
                                // When both keys exist, shapeTextures wins and shapeTexture is
                                // ignored; the array keeps the JSON order, and an empty JSON array
                                // gives a zero-length filename list.
                                JSONArray shapeTexturesJSON = scatterMethodConfigJSON.getJSONArray(JSON_SHAPETEXTURES);
                                String[] shapeTextureFilenames = new String[shapeTexturesJSON.length()];
                                for(int t = 0; t <shapeTexturesJSON.length(); ++t) {
                                    shapeTextureFilenames[t] = shapeTexturesJSON.getString(t); 
                                }
                                renderingConfig.getScatterMethod().setShapeTextureFilenames(shapeTextureFilenames);
                            } else {
                                // Single-name form, wrapped into a one-element array so the
                                // scatter method always holds an array; getString throws
                                // JSONException if neither key is present.
                                String shapeTextureFilename = scatterMethodConfigJSON.getString(JSON_SHAPETEXTURE);
                                renderingConfig.getScatterMethod().setShapeTextureFilenames(new String[] { shapeTextureFilename });
                            }
                            
                            // buildUp, randomizeFill, rotateRandom, spacing and scattering are all
                            // required here. spacing and scattering are read as doubles and
                            // narrowed to float, so 0.15 is stored as the nearest float value.
                            renderingConfig.getScatterMethod().setBuildUp(scatterMethodConfigJSON.getBoolean(JSON_BUILDUP));
                            renderingConfig.getScatterMethod().setRandomizeFill(scatterMethodConfigJSON.getBoolean(JSON_RANDOMIZEFILL));
                            renderingConfig.getScatterMethod().setRotateRandom(scatterMethodConfigJSON.getBoolean(JSON_ROTATERANDOM));
                            renderingConfig.getScatterMethod().setSpacing((float)scatterMethodConfigJSON.getDouble(JSON_SPACING));
                            renderingConfig.getScatterMethod().setScattering((float)scatterMethodConfigJSON.getDouble(JSON_SCATTERING));
                        }              
                    }
                    
                    // Accepts an entry only when exactly one method is enabled. Example:
                    // shapeFillMethod with enabled true and no scatterMethod key gives true and
                    // false, which passes; both absent or both enabled throws. This exception is
                    // neither a JSONException nor an IOException, so it leaves load directly
                    // rather than through the wrappers below.
                    if((!scatterMethodEnabled && !shapeFillMethodEnabled) || (scatterMethodEnabled && shapeFillMethodEnabled)) {
                        // should not be the case, either shapefillmethod or scattermethod must be defined
                        throw new ToolConfigurationException("Invalid render configuration : both scatterMethod and shapeFillMethod are enabled for "+renderingConfig.getName());
                    }
                    
                    renderingConfigList.add(renderingConfig);
                    renderingConfig.printInfo();
                }
                
                // Sorting happens after every entry is parsed. Collections.sort is stable, so
                // entries with equal identifiers keep their file order, and getRenderingConfigById
                // returns the one that came first in the file.
                Collections.sort(renderingConfigList, new RenderingConfigComparator());
                renderingConfigs = new RenderingConfig[renderingConfigList.size()];
                renderingConfigList.toArray(renderingConfigs);
                
                // Each dynamics entry is built by parseDynamicsConfig, whose required keys throw
                // JSONException through this loop into the parse wrapper below.
                JSONArray dynamicsConfigArray = json.getJSONArray(JSON_DYNAMICSCONFIGS);
                for(int i = 0; i <dynamicsConfigArray.length(); ++i) {
                    JSONObject object = dynamicsConfigArray.getJSONObject(i);
                    
                    DynamicsConfig dynamicsConfig = parseDynamicsConfig(object);

                    dynamicsConfigList.add(dynamicsConfig);
                }

                Collections.sort(dynamicsConfigList, new DynamicsConfigComparator());
                dynamicsConfigs = new DynamicsConfig[dynamicsConfigList.size()];
                dynamicsConfigList.toArray(dynamicsConfigs);
                
                ArrayList<ToolConfig> toolConfigList = new ArrayList<ToolConfig>();
                JSONArray toolConfigArray = json.getJSONArray(JSON_TOOLS);
                for(int i = 0; i <toolConfigArray.length(); ++i) {
                    JSONObject object = toolConfigArray.getJSONObject(i);
                    
                    ToolConfig toolConfig = new ToolConfig();
                    // Tools only record the renderer and dynamics identifiers. Nothing here checks
                    // that those identifiers exist among the loaded configurations, so the by-tool
                    // lookups can return null.
                    toolConfig.setIdentifier(JsonHelper.getInt(object, JSON_IDENTIFIER));
                    toolConfig.setName(JsonHelper.getString(object, JSON_NAME, ""));
                    toolConfig.setRendererId(JsonHelper.getInt(object, JSON_RENDERERID));
                    toolConfig.setDynamicsId(JsonHelper.getInt(object, JSON_DYNAMICSID));
                    
                    toolConfigList.add(toolConfig);
                }
                // Tools are sorted and stored last, so a failure inside the tools array leaves the
                // rendering and dynamics arrays replaced while toolConfigs keeps its previous
                // value.
                Collections.sort(toolConfigList, new ToolConfigComparator());
                toolConfigs = new ToolConfig[toolConfigList.size()];
                toolConfigList.toArray(toolConfigs);
            } catch (JSONException e) {
                // Wraps any JSONException, including missing required keys and values of the wrong
                // type, and keeps it as the cause.
                throw new ToolConfigurationException("Error parsing json file", e);
            }
        } catch (IOException e) {
        	// Read failures, such as an asset name that cannot be opened, are reported with the
        	// resource name; the IOException is not attached as the cause.
        	throw new ToolConfigurationException("Error reading json from resource "+jsonRessourceName);
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
    }
    
    /**
     * Builds one DynamicsConfig. identifier and name use the JSONObject getters directly, so both
     * are required, and the constant values fall back to -1, the same value the constructor sets.
     * Velocity settings come from this same object (minVelocity, maxVelocity, minMovement,
     * radiusConfig, alphaConfig), so velocityConfig is always set. Pressure settings come from a
     * nested pressureConfig object and are set only when that key exists, leaving pressureConfig
     * null otherwise.
     */
    private DynamicsConfig parseDynamicsConfig(JSONObject object) throws JSONException {
        DynamicsConfig dynamicsConfig = new DynamicsConfig();
        dynamicsConfig.setIdentifier(object.getInt(JSON_IDENTIFIER));
        dynamicsConfig.setName(object.getString(JSON_NAME));
        
        dynamicsConfig.setAlphaConstantValue(JsonHelper.getFloat(object, JSON_ALPHACONSTANTVALUE, -1));
        dynamicsConfig.setRadiusConstantValue(JsonHelper.getFloat(object, JSON_RADIUSCONSTANTVALUE, -1));

        dynamicsConfig.setVelocityConfig(parseInputDynamicsConfig(object, JSON_MINVELOCITY, JSON_MAXVELOCITY));
        if(object.has(JSON_PRESSURECONFIG)) {
            dynamicsConfig.setPressureConfig(parseInputDynamicsConfig(object.getJSONObject(JSON_PRESSURECONFIG), JSON_MINPRESSURE, JSON_MAXPRESSURE));
        }
        
        dynamicsConfig.printInfo();
        
        return dynamicsConfig;
    }
    
    /**
     * Reads one input source from object: its range under the given min and max keys, plus
     * minMovement, each falling back to 0, then the radius and alpha property settings. The
     * returned object always carries both property configs, created by its constructor. A property
     * whose key is absent keeps the ProperyDynamicsConfig defaults: zero values, null function, no
     * flip and no smoothing.
     */
    private DynamicsConfig.InputDynamicsConfig parseInputDynamicsConfig(JSONObject object, String minKey, String maxKey) throws JSONException {
        DynamicsConfig.InputDynamicsConfig inputDynamicsConfig = new DynamicsConfig.InputDynamicsConfig();
        inputDynamicsConfig.minValue = JsonHelper.getFloat(object, minKey, 0);
        inputDynamicsConfig.maxValue = JsonHelper.getFloat(object, maxKey, 0);
        
        inputDynamicsConfig.minMovement = JsonHelper.getFloat(object, JSON_MINMOVEMENT, 0);
        
        // first pass reads the radius configuration, second pass the alpha configuration
        for(int k = 0; k < 2; ++k) {
            // propertyConfig points at the instance already held by inputDynamicsConfig, so the
            // setters below change the returned object in place.
            JSONObject propertyObject = null;
            DynamicsConfig.ProperyDynamicsConfig propertyConfig =  null;
            PropertyConfigType type = null;
            if(k == 0) {
                if(object.has(JSON_RADIUSCONFIG)) {
                    propertyObject = object.getJSONObject(JSON_RADIUSCONFIG);
                    propertyConfig = inputDynamicsConfig.radiusConfig;
                    type = PropertyConfigType.RADIUS;
                }
            } else {
                if(object.has(JSON_ALPHACONFIG)) {
                    propertyObject = object.getJSONObject(JSON_ALPHACONFIG);
                    propertyConfig = inputDynamicsConfig.alphaConfig;
                    type = PropertyConfigType.ALPHA;
                }
            }
            // Skipped when the key for this pass is absent. Inside a present property, flip and
            // function are required, since getBoolean and getString throw JSONException when they
            // are missing.
            if(propertyObject != null) {
                        
                propertyConfig.setFlip(propertyObject.getBoolean(JSON_FLIP));
                propertyConfig.setFunction(propertyObject.getString(JSON_FUNCTION));
                propertyConfig.setFunctionParameter(JsonHelper.getFloat(propertyObject, JSON_FUNCTIONPARAMETER, 0));
                
                float minValue = JsonHelper.getFloat(propertyObject, JSON_MINVALUE, 0);
                float maxValue = JsonHelper.getFloat(propertyObject, JSON_MAXVALUE, 0);

                propertyConfig.setMinValue(minValue);
                propertyConfig.setMaxValue(maxValue);
                // initialValue and finalValue fall back to NaN when the property exists but these
                // keys do not. An absent property instead leaves them at the float field default
                // 0.
                propertyConfig.setInitialValue(JsonHelper.getFloat(propertyObject, JSON_INITIALVALUE, Float.NaN));
                propertyConfig.setFinalValue(JsonHelper.getFloat(propertyObject, JSON_FINALVALUE, Float.NaN));
                        
                // A smoothing object turns smoothing on unless it sets enabled to false (true is
                // the fallback passed to JsonHelper), and alpha and beta fall back to 0. When no
                // smoothing object is returned, smoothing is switched off explicitly.
                JSONObject smoothingObject = JsonHelper.getJSONObjectOrNull(propertyObject, JSON_SMOOTHING);
                if(smoothingObject != null) {
                    propertyConfig.setSmoothingEnabled(JsonHelper.getBoolean(smoothingObject, JSON_ENABLED, true));

                    propertyConfig.setSmoothingAlpha(JsonHelper.getFloat(smoothingObject, JSON_ALPHA, 0));
                    propertyConfig.setSmoothingBeta(JsonHelper.getFloat(smoothingObject, JSON_BETA, 0));
                } else {
                    propertyConfig.setSmoothingEnabled(false);
                }
            }
        }
        
        return inputDynamicsConfig;
    }
    
    /**
     * Returns the internal array itself, sorted by identifier, so changes a caller makes to it are
     * seen by the lookups; it is null before the first load.
     */
    public RenderingConfig[] getRenderingConfigs() {
    	return renderingConfigs;
    }
    
    /**
     * Shares the internal array in the same way as getRenderingConfigs; entries are ordered by
     * identifier.
     */
    public DynamicsConfig[] getDynamicsConfigs() {
    	return dynamicsConfigs;
    }
    
    public ToolConfig[] getToolConfigs() {
    	return toolConfigs;
    }
    
    /**
     * Linear scan of the sorted array that returns the first entry whose identifier matches; it
     * returns null when none matches or nothing has been loaded.
     */
    public RenderingConfig getRenderingConfigById(int rendererId) {
        if(renderingConfigs != null) {
            for(RenderingConfig renderingConfig : renderingConfigs) {
                if(renderingConfig.getIdentifier() == rendererId) {
                    return renderingConfig;
                }
            }
        }
        return null;
    }
    
    /**
     * Same first-match scan as getRenderingConfigById, over the dynamics configurations.
     */
    public DynamicsConfig getDynamicsConfigById(int dynamicsId) {
        if(dynamicsConfigs != null) {
            for(DynamicsConfig dynamicsConfig : dynamicsConfigs) {
                if(dynamicsConfig.getIdentifier() == dynamicsId) {
                    return dynamicsConfig;
                }
            }
        }
        return null;
    }
    
    /**
     * Same first-match scan, over the tool configurations.
     */
    public ToolConfig getToolConfigById(int toolId) {
        if(toolConfigs != null) {
            for(ToolConfig toolConfig : toolConfigs) {
                if(toolConfig.getIdentifier() == toolId) {
                    return toolConfig;
                }
            }
        }
        return null;
    }
    
    /**
     * Follows the tool's dynamicsId; toolConfig must not be null, since it is dereferenced
     * directly.
     */
    public DynamicsConfig getDynamicsConfigByTool(ToolConfig toolConfig) {
        return getDynamicsConfigById(toolConfig.getDynamicsId());
    }
    
    /**
     * Follows the tool's rendererId, returning null when no loaded rendering configuration has
     * that identifier.
     */
    public RenderingConfig getRendererConfigByTool(ToolConfig toolConfig) {
        return getRenderingConfigById(toolConfig.getRendererId());
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for arrays not yet loaded, so this can be called before
        // load.
        return "ToolSet [jsonRessourceName=" + jsonRessourceName
                + ", renderingConfigs="
                + Arrays.toString(renderingConfigs)
                + ", dynamicsConfigs=" + Arrays.toString(dynamicsConfigs)
                + ", toolConfigs=" + Arrays.toString(toolConfigs) + "]";
    }
    
    /**
     * Stroke dynamics from one dynamicsConfigs entry: optional constant alpha and radius values, a
     * velocity input that load always sets, and an optional pressure input.
     */
    public static class DynamicsConfig
    {
        private int identifier;

        private String name;

        private float alphaConstantValue;

        private float radiusConstantValue;

        private DynamicsConfig.InputDynamicsConfig velocityConfig;

        private DynamicsConfig.InputDynamicsConfig pressureConfig;

        public DynamicsConfig()
        {
            // -1 is the same fallback parseDynamicsConfig passes when the JSON gives no constant
            // value.
            alphaConstantValue = -1;
            radiusConstantValue = -1;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public int getIdentifier()
        {
            return identifier;
        }

        public void setIdentifier(int identifier)
        {
            this.identifier = identifier;
        }

        /**
         * The velocity getters dereference velocityConfig, which parseDynamicsConfig always sets;
         * on an instance built without setVelocityConfig they throw NullPointerException.
         */
        public float getMinVelocity()
        {
            return velocityConfig.minValue;
        }

        public float getMaxVelocity()
        {
            return velocityConfig.maxValue;
        }

        public float getMinVelocityMovement()
        {
            return velocityConfig.minMovement;
        }

        public DynamicsConfig.ProperyDynamicsConfig getVelocityRadiusConfig()
        {
            return velocityConfig.radiusConfig;
        }

        public DynamicsConfig.ProperyDynamicsConfig getVelocityAlphaConfig()
        {
            return velocityConfig.alphaConfig;
        }

        /**
         * Guard for the pressure getters below, which read pressureConfig directly; call them only
         * when this returns true.
         */
        public boolean hasPressureConfig()
        {
            return (pressureConfig != null);
        }

        public float getMinPressure()
        {
            return pressureConfig.minValue;
        }

        public float getMaxPressure()
        {
            return pressureConfig.maxValue;
        }

        public float getMinPressureMovement()
        {
            return pressureConfig.minMovement;
        }

        public DynamicsConfig.ProperyDynamicsConfig getPressureRadiusConfig()
        {
            return pressureConfig.radiusConfig;
        }

        public DynamicsConfig.ProperyDynamicsConfig getPressureAlphaConfig()
        {
            return pressureConfig.alphaConfig;
        }

        public void setAlphaConstantValue(float alphaConstantValue)
        {
            this.alphaConstantValue = alphaConstantValue;
        }

        public float getAlphaConstantValue()
        {
            return alphaConstantValue;
        }

        public void setRadiusConstantValue(float radiusConstantValue)
        {
            this.radiusConstantValue = radiusConstantValue;
        }

        public float getRadiusConstantValue()
        {
            return radiusConstantValue;
        }

        public void setPressureConfig(DynamicsConfig.InputDynamicsConfig pressureConfig)
        {
            this.pressureConfig = pressureConfig;
        }

        public DynamicsConfig.InputDynamicsConfig getPressureConfig()
        {
            return pressureConfig;
        }

        public void setVelocityConfig(DynamicsConfig.InputDynamicsConfig velocityConfig)
        {
            this.velocityConfig = velocityConfig;
        }

        public DynamicsConfig.InputDynamicsConfig getVelocityConfig()
        {
            return velocityConfig;
        }

        @Override
        public String toString()
        {
            // Describes only the constant alpha value and the velocity input; radiusConstantValue
            // and the pressure input are left out, and velocityConfig must be set.
            return "DynamicsConfig [identifier=" + identifier
                + ", minVelocity=" + velocityConfig.minValue
                + ", maxVelocity=" + velocityConfig.maxValue
                + ", minMovement=" + velocityConfig.minMovement
                + ", name=" + name
                + ", alphaConstantValue=" + alphaConstantValue
                + ", radiusConfig=" + velocityConfig.radiusConfig
                + ", alphaConfig=" + velocityConfig.alphaConfig
                + "]";
        }

        public void printInfo()
        {
        }

        /**
         * Settings for one input source. The fields are package-private so ToolSet writes them
         * directly while parsing, and the constructor creates both property configs so they are
         * never null.
         */
        public static class InputDynamicsConfig
        {
            float minValue;
            float maxValue;
            float minMovement;
            DynamicsConfig.ProperyDynamicsConfig radiusConfig;
            DynamicsConfig.ProperyDynamicsConfig alphaConfig;

            InputDynamicsConfig()
            {
                radiusConfig = new DynamicsConfig.ProperyDynamicsConfig();
                alphaConfig = new DynamicsConfig.ProperyDynamicsConfig();
            }

            void printInfo(String prefix)
            {
            }
        }

        /**
         * Settings for one stroke property, read from a radiusConfig or alphaConfig object: a
         * value range, initial and final values, a named function with a parameter, a flip flag
         * and smoothing with alpha and beta factors.
         */
        public static class ProperyDynamicsConfig
        {

            private float minValue;
            private float maxValue;
            private float initialValue;
            private float finalValue;
            private String function;
            private float functionParameter;

            /**
             * Defaults kept when the JSON omits the property entirely: no smoothing, no flip and
             * zero smoothing factors.
             */
            private boolean bSmoothingEnabled = false;
            private boolean bFlip = false;
            private float smoothingAlpha = 0;
            private float smoothingBeta = 0;

            public float getMinValue()
            {
                return minValue;
            }

            public void setMinValue(float minValue)
            {
                this.minValue = minValue;
            }

            public float getMaxValue()
            {
                return maxValue;
            }

            public void setMaxValue(float maxValue)
            {
                this.maxValue = maxValue;
            }

            public float getInitialValue()
            {
                return initialValue;
            }

            public void setInitialValue(float initialValue)
            {
                this.initialValue = initialValue;
            }

            public float getFinalValue()
            {
                return finalValue;
            }

            public void setFinalValue(float finalValue)
            {
                this.finalValue = finalValue;
            }

            public String getFunction()
            {
                return function;
            }

            public void setFunction(String function)
            {
                this.function = function;
            }

            public float getFunctionParameter()
            {
                return functionParameter;
            }

            public void setFunctionParameter(float functionParameter)
            {
                this.functionParameter = functionParameter;
            }

            public boolean shouldFlip()
            {
                return bFlip;
            }

            public void setFlip(boolean bFlip)
            {
                this.bFlip = bFlip;
            }

            public boolean isSmoothingEnabled()
            {
                return bSmoothingEnabled;
            }

            public void setSmoothingEnabled(boolean bSmoothingEnabled)
            {
                this.bSmoothingEnabled = bSmoothingEnabled;
            }

            public float getSmoothingAlpha()
            {
                return smoothingAlpha;
            }

            public void setSmoothingAlpha(float smoothingAlpha)
            {
                this.smoothingAlpha = smoothingAlpha;
            }

            public float getSmoothingBeta()
            {
                return smoothingBeta;
            }

            public void setSmoothingBeta(float smoothingBeta)
            {
                this.smoothingBeta = smoothingBeta;
            }

            public void printInfo(String prefix)
            {
            }
        }
    }

    public static class DynamicsConfigComparator implements Comparator<DynamicsConfig>
    {
        @Override
        public int compare(DynamicsConfig lhs, DynamicsConfig rhs)
        {
            // Orders by ascending identifier: for identifiers 3 and 7 this returns -4, so 3 sorts
            // first.
            return lhs.getIdentifier() - rhs.getIdentifier();
        }
    }

    /**
     * Names the property handled by each pass of the loop in parseInputDynamicsConfig: RADIUS for
     * the first pass, ALPHA for the second.
     */
    enum PropertyConfigType
    {
        RADIUS,
        ALPHA
    }

    /**
     * One rendering configuration of the JSON file: either a shape fill method or a scatter method.
     */
    public static class RenderingConfig
    {
        private int identifier;
        private String name;
        private boolean wetEdges;
        private String blendMode;
        private String layerBlendMode;
        /**
         * Exactly one of these is non-null once load accepts an entry; each stays null until its
         * enable method runs.
         */
        private ShapeFillMethod shapeFillMethod;
        private ScatterMethod scatterMethod;

        public int getIdentifier() { return identifier; }
        public void setIdentifier(int identifier) { this.identifier = identifier; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public void setWetEdges(boolean wetEdges) { this.wetEdges = wetEdges; }
        public void setBlendMode(String blendMode) { this.blendMode = blendMode; }
        public void setLayerBlendMode(String layerBlendMode) { this.layerBlendMode = layerBlendMode; }
        /**
         * Each enable call replaces any earlier method object with a fresh one whose fields hold
         * their defaults.
         */
        public void enableShapeFillMethod() { shapeFillMethod = new ShapeFillMethod(); }
        public ShapeFillMethod getShapeFillMethod() { return shapeFillMethod; }
        public void enableScatterMethod() { scatterMethod = new ScatterMethod(); }
        public ScatterMethod getScatterMethod() { return scatterMethod; }

        public void printInfo()
        {
        }

        @Override
        public String toString()
        {
            // Reports only whether each method is present, not its settings.
            return "RenderingConfig [identifier=" + identifier + ", name=" + name + ", wetEdges=" + wetEdges
                + ", blendMode=" + blendMode + ", layerBlendMode=" + layerBlendMode
                + ", shapeFill=" + (shapeFillMethod != null) + ", scatter=" + (scatterMethod != null) + "]";
        }

        public static class ShapeFillMethod
        {
            private boolean gradientAntialiazingEnabled;

            public void setGradientAntialiazingEnabled(boolean enabled) { gradientAntialiazingEnabled = enabled; }
        }

        public static class ScatterMethod
        {
            private boolean rotateAlongTrajectory;
            private String fillTextureFilename;
            /**
             * After load this is always an array, taken from shapeTextures in JSON order or built
             * as a one-element array from shapeTexture.
             */
            private String[] shapeTextureFilenames;
            private boolean buildUp;
            private boolean randomizeFill;
            private boolean rotateRandom;
            private float spacing;
            private float scattering;

            public void setRotateAlongTrajectory(boolean value) { rotateAlongTrajectory = value; }
            public void setFillTextureFilename(String value) { fillTextureFilename = value; }
            public void setShapeTextureFilenames(String[] value) { shapeTextureFilenames = value; }
            public void setBuildUp(boolean value) { buildUp = value; }
            public void setRandomizeFill(boolean value) { randomizeFill = value; }
            public void setRotateRandom(boolean value) { rotateRandom = value; }
            public void setSpacing(float value) { spacing = value; }
            public void setScattering(float value) { scattering = value; }
        }
    }

    public static class RenderingConfigComparator implements Comparator<RenderingConfig>
    {
        @Override
        public int compare(RenderingConfig lhs, RenderingConfig rhs)
        {
            // Same ascending-identifier ordering as DynamicsConfigComparator.
            return lhs.getIdentifier() - rhs.getIdentifier();
        }
    }

    /**
     * A tool: a rendering configuration and a dynamics configuration, by their identifiers.
     */
    public static class ToolConfig
    {
        private int identifier;
        private String name;
        /**
         * Identifiers resolved by getRendererConfigByTool and getDynamicsConfigByTool; load does
         * not check them against the loaded configurations.
         */
        private int rendererId;
        private int dynamicsId;

        public int getIdentifier() { return identifier; }
        public void setIdentifier(int identifier) { this.identifier = identifier; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getRendererId() { return rendererId; }
        public void setRendererId(int rendererId) { this.rendererId = rendererId; }
        public int getDynamicsId() { return dynamicsId; }
        public void setDynamicsId(int dynamicsId) { this.dynamicsId = dynamicsId; }

        @Override
        public String toString()
        {
            return "ToolConfig [identifier=" + identifier + ", name=" + name + ", rendererId=" + rendererId + ", dynamicsId=" + dynamicsId + "]";
        }
    }

    public static class ToolConfigComparator implements Comparator<ToolConfig>
    {
        @Override
        public int compare(ToolConfig lhs, ToolConfig rhs)
        {
            // Same ascending-identifier ordering, applied to tools.
            return lhs.getIdentifier() - rhs.getIdentifier();
        }
    }

    /**
     * Raised by load for read failures, parse failures and rendering entries without exactly one
     * enabled method; the two-argument form keeps the underlying JSONException as the cause.
     */
    public static class ToolConfigurationException extends Exception
    {
        public ToolConfigurationException(String message)
        {
            super(message);
        }

        public ToolConfigurationException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
