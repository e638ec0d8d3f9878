/*
 * Reads a brush JSON asset and turns it into renderer brushes and tool objects. loadBrushes stores
 * the display density in a static field. It then parses renderingConfigs into ToolBrush objects
 * and merges them into the caller's array, and parses dynamicsConfigs into DynamicsSet maps. Last,
 * it builds one BrushTool per tools entry by looking up that entry's rendererId and dynamicsId in
 * those two arrays. The other parse methods are public, but the ones that scale by density read
 * the static field, so loadBrushes must run first; until then the field holds 0.
 */
package app.brush.config;

import android.content.Context;
import android.util.SparseArray;

import com.renreria.ink.path.PathBuilder.PropertyFunction;
import com.renreria.ink.path.PathBuilder.PropertyName;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.RotationMode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.ink.BrushTool;
import app.ink.BrushTool.ChannelKey;
import app.ink.BrushTool.InputChannel;
import app.ink.PathConfig;
import app.ink.PathConfig.ExtendedPathConfig;
import app.ink.PathConfig.FunctionInfo;
import app.ink.PathConfig.NormalizedPathConfig;
import app.ink.PathConfig.SmoothingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;
import static java.util.Collections.emptyMap;

/**
 * Loads brush settings from a JSON asset file.
 */
public final class BrushConfigLoader {
    /**
     * Pixels per density-independent unit of the current display; the parse methods multiply
     * velocity, movement and radius values by it, and every loadBrushes call overwrites it.
     */
    public static float density;

    /**
     * Rendering configs are parsed and copied into outputBrushes before parseTools runs, because
     * each tool resolves its rendererId through that array; entries already in outputBrushes under
     * other keys stay and can be referenced too. A JSONException becomes a BrushConfigException,
     * but IllegalArgumentException from enum or function names and NullPointerException from a
     * missing brush pass through unwrapped.
     */
    public static ArrayList loadBrushes (Context context, String filePath, SparseArray outputBrushes) throws BrushConfigException {
        // Set before any parsing below, since the parse methods read it.
        density = context.getResources().getDisplayMetrics().density;
        String json;
        try (BufferedInputStream inputStream = new BufferedInputStream(context.getAssets().open(filePath))) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine strips line terminators, so each line gets a newline back; the JSON
                // parser treats it as whitespace.
                while((line = bufferedReader.readLine()) != null)
                    builder.append(line).append('\n');

                json = builder.toString();
            }
        } catch (IOException exc) {
            // The IOException is not attached as a cause, so the caller sees only the asset path.
            throw new BrushConfigException("Error reading json from resource " + filePath);
        }
        try {
            JSONObject jsonObj = new JSONObject(json);
            SparseArray<ToolBrush> rendererMap = parseRenderingConfigs(jsonObj);

            // SparseArray.put replaces an existing key, so a renderer sharing a key with a brush
            // already in outputBrushes overrides it.
            for(int i = 0; i < rendererMap.size(); ++i)
                outputBrushes.put(rendererMap.keyAt(i), rendererMap.valueAt(i));

            SparseArray<DynamicsSet> dynamics = parseDynamics(jsonObj);
            return parseTools(jsonObj, outputBrushes, dynamics);
        } catch (JSONException exc) {
            throw new BrushConfigException(exc);
        }
    }

    /**
     * Checked error covering both an unreadable asset and malformed JSON.
     */
    public static final class BrushConfigException extends Exception {

        public BrushConfigException(JSONException jsonException) {
            super("Error parsing json file", jsonException);
        }

        public BrushConfigException(String message) {
            super(message);
        }
    }

    public static ArrayList parseTools(JSONObject json, SparseArray brushesMap, SparseArray dynamicsMap) throws JSONException {
        ArrayList toolList = new ArrayList();
        JSONArray toolsArray = json.getJSONArray("tools");

        for (int i = 0; i < toolsArray.length(); ++i) {
            JSONObject toolObj = toolsArray.getJSONObject(i);
            int id = toolObj.getInt("identifier");
            // A tool without dynamicsId looks up key 0; if no dynamics set has that identifier,
            // the tool gets an empty dynamics map and alpha 1.0.
            int dynamicsId = toolObj.optInt("dynamicsId", 0);
            String name = toolObj.optString("name", "");
            // get returns null for an unknown rendererId, and the requireNonNull below then throws
            // a NullPointerException naming toolBrush.
            ToolBrush brush = (ToolBrush) brushesMap.get(toolObj.getInt("rendererId"));
            BrushTool.ToolBuilder builder = new BrushTool.ToolBuilder();
            builder.toolId = id;
            Objects.requireNonNull(name, "name");
            builder.name = name;
            // valueOf matches constant names case-sensitively and throws IllegalArgumentException
            // for any other string.
            BlendMode layerBlendMode = BlendMode.valueOf(toolObj.getString("layerBlendMode"));
            Objects.requireNonNull(layerBlendMode, "layerBlendMode");
            builder.layerBlendMode = layerBlendMode;
            Objects.requireNonNull(brush, "toolBrush");
            builder.toolBrush = brush;
            DynamicsSet dynamics = (DynamicsSet) dynamicsMap.get(dynamicsId);
            if (dynamics != null) {
                Map<ChannelKey, PathConfig> dyn = dynamics.dynamics;
                Objects.requireNonNull(dyn, "dynamicsConfigs");
                builder.dynamics = dyn;
                // The float is boxed here, so a set parsed without alphaConstantValue hands the
                // tool NaN rather than the 1.0 default below.
                builder.alphaConstant = dynamics.alphaConstant;
            }

            Integer toolId = builder.toolId;
            if (toolId == null) {
                throw new IllegalStateException("Parameter 'toolId' not set!");
            }
            String toolName = builder.name;
            if (toolName == null) {
                throw new IllegalStateException("Parameter 'name' not set!");
            }
            ToolBrush toolBrush = builder.toolBrush;
            if (toolBrush == null) {
                throw new IllegalStateException("Parameter 'toolBrush' not set!");
            }
            BlendMode toolBlendMode = builder.layerBlendMode;
            if (toolBlendMode == null) {
                throw new IllegalStateException("Parameter 'layerBlendMode' not set!");
            }
            Float alphaConstant = builder.alphaConstant;
            // Null only when no dynamics set matched dynamicsId.
            float alpha = alphaConstant == null ? 1.0F : alphaConstant.floatValue();
            Map toolDynamics;
            if (builder.dynamics == null) {
                toolDynamics = emptyMap();
            } else {
                // The view wraps the DynamicsSet's own map, so tools sharing a dynamicsId see the
                // same entries but cannot change them through this view.
                toolDynamics = Collections.unmodifiableMap(builder.dynamics);
            }

            toolList.add(new BrushTool(toolId.intValue(), toolName, toolBrush, toolBlendMode, alpha, toolDynamics));
        }

        return toolList;
    }

    public static SparseArray<DynamicsSet> parseDynamics(JSONObject json) throws JSONException {
        SparseArray<DynamicsSet> dynamicsMap = new SparseArray<>();
        JSONArray dynamicsArray = json.getJSONArray("dynamicsConfigs");

        for (int i = 0; i < dynamicsArray.length(); ++i) {
            JSONObject dynamicsObj = dynamicsArray.getJSONObject(i);
            int identifier = dynamicsObj.getInt("identifier");
            // A missing alphaConstantValue is stored as NaN.
            float alphaConstant = (float) dynamicsObj.optDouble("alphaConstantValue", Float.NaN);
            // Each putAll adds keys for its own channel only, so speed, pressure and tilt entries
            // do not overwrite one another.
            HashMap dynamics = new HashMap();
            if(dynamicsObj.has("speedConfig"))
                dynamics.putAll(parseDynamicProperties(dynamicsObj.getJSONObject("speedConfig"), InputChannel.SPEED));
            if(dynamicsObj.has("pressureConfig"))
                dynamics.putAll(parseDynamicProperties(dynamicsObj.getJSONObject("pressureConfig"), InputChannel.PRESSURE));
            if(dynamicsObj.has("tiltConfig")) {
                JSONObject tiltObj = dynamicsObj.getJSONObject("tiltConfig");
                InputChannel tilt = InputChannel.TILT;
                // Tilt goes through the extended parser, which keeps velocity and pressure bounds
                // together instead of choosing one pair by channel.
                dynamics.putAll(parseExtendedDynamicsProperties(tiltObj, tilt));
            }
            // A repeated identifier replaces the earlier set.
            dynamicsMap.put(identifier, new DynamicsSet(identifier, dynamics, alphaConstant));
        }
        return dynamicsMap;
    }

    /**
     * Builds extended configs whose bounds cover several inputs at once. Velocity bounds and
     * minMovement are multiplied by density, pressure bounds are not, and all four bounds go into
     * the builder's scale fields. For example, with density 2.0 and maxVelocity 500, scaleY
     * becomes 1000. Only radiusConfig and alphaConfig add entries, so an object with neither
     * returns an empty map.
     */
    private static HashMap parseExtendedDynamicsProperties(JSONObject json, InputChannel inputChannel) throws JSONException {
        HashMap dynamicsMap = new HashMap();
        float minVelocity = (float) (json.optDouble("minVelocity", 0.0) * density);
        float maxVelocity = (float) (json.optDouble("maxVelocity", 0.0) * density);
        float minPressure = (float) json.optDouble("minPressure", 0.0);
        float maxPressure = (float) json.optDouble("maxPressure", 0.0);
        float minMovement = (float) (json.optDouble("minMovement", 0.0) * density);
        boolean flip = json.optBoolean("stylusHistory", false);
        if(json.has("radiusConfig")) {
            // Radius values are scaled by twice the density, so minValue 3 at density 2 gives
            // lowerX 12.
            ExtendedPathConfig.ExtendedBuilder width = parseValueConfig(json.getJSONObject("radiusConfig"), 2.0f * density);
            width.movementThreshold = minMovement;
            width.scaleX = minVelocity;
            width.scaleY = maxVelocity;
            width.scaleZ = minPressure;
            width.scaleW = maxPressure;
            // Only the width entry takes stylusHistory; the alpha entry leaves shouldFlip at the
            // builder's default.
            width.shouldFlip = flip;
            dynamicsMap.put(new ChannelKey(inputChannel, PropertyName.Width), width.build());
        }

        if(json.has("alphaConfig")) {
            // Alpha values pass through with a scale of 1.
            ExtendedPathConfig.ExtendedBuilder hasAlpha = parseValueConfig(json.getJSONObject("alphaConfig"), 1.0f);
            hasAlpha.movementThreshold = minMovement;
            hasAlpha.scaleX = minVelocity;
            hasAlpha.scaleY = maxVelocity;
            hasAlpha.scaleZ = minPressure;
            hasAlpha.scaleW = maxPressure;
            dynamicsMap.put(new ChannelKey(inputChannel, PropertyName.Alpha), hasAlpha.build());
        }

        return dynamicsMap;
    }

    /**
     * Builds normalized width and alpha configs for one channel, using a single pair of bounds
     * chosen by the channel's ordinal.
     */
    public static HashMap parseDynamicProperties(JSONObject json, InputChannel inputChannel) throws JSONException {
        HashMap dynamicsMap = new HashMap();
        String minKey;
        String maxKey;
        float scale;
        // Speed values scale with screen density, pressure values do not
        switch(inputChannel.ordinal()) {
            case 0:
                scale = density;
                maxKey = "maxVelocity";
                minKey = "minVelocity";
                break;
            case 1:
                minKey = "minPressure";
                maxKey = "maxPressure";
                scale = 1.0F;
                break;
            // parseDynamics passes only SPEED and PRESSURE here and sends TILT to the extended
            // parser; any other ordinal is rejected.
            default:
                throw new IllegalArgumentException("incorrect property type");
        }

        // Example: minVelocity 50 at density 3 gives worldMin 150, while minPressure 0.2 stays
        // 0.2.
        float worldMin = (float) (json.optDouble(minKey, 0.0) * (double)scale);
        float worldMax = (float) (json.optDouble(maxKey, 0.0) * (double)scale);
        // minMovement uses the same scale, so in pressure configs it is not density-scaled.
        float movementThresh = (float) (json.optDouble("minMovement", 0.0) * (double)scale);
        boolean shouldFlip = json.optBoolean("stylusHistory", false);
        if(json.has("radiusConfig")) {
            NormalizedPathConfig.NormalizedBuilder widthBuilder = parsePropertyConfig(json.getJSONObject("radiusConfig"), 2.0f * density);
            widthBuilder.normalizationMin = worldMin;
            widthBuilder.normalizationMax = worldMax;
            widthBuilder.movementThreshold = movementThresh;
            widthBuilder.shouldFlip = shouldFlip;
            dynamicsMap.put(new ChannelKey(inputChannel, PropertyName.Width), widthBuilder.build());
        }

        if(json.has("alphaConfig")) {
            NormalizedPathConfig.NormalizedBuilder alphaBuilder = parsePropertyConfig(json.getJSONObject("alphaConfig"), 1.0f);
            alphaBuilder.normalizationMin = worldMin;
            alphaBuilder.normalizationMax = worldMax;
            alphaBuilder.movementThreshold = movementThresh;
            dynamicsMap.put(new ChannelKey(inputChannel, PropertyName.Alpha), alphaBuilder.build());
        }

        return dynamicsMap;
    }

    /**
     * Reads one value mapping and multiplies every value field by worldScale. The NaN defaults for
     * initial, final and single-point values stay NaN after scaling, while functionParameter is
     * taken unscaled. function and flip are required and throw JSONException when absent.
     * smoothing is optional, but when present both alpha and beta must be numbers.
     */
    public static NormalizedPathConfig.NormalizedBuilder parsePropertyConfig(JSONObject json, float worldScale) throws JSONException {
        NormalizedPathConfig.NormalizedBuilder builder = new NormalizedPathConfig.NormalizedBuilder();
        builder.lowerX = ((float) json.optDouble("minValue", 0.0)) * worldScale;
        builder.lowerY = ((float) json.optDouble("maxValue", 0.0)) * worldScale;
        builder.upperX = ((float) json.optDouble("initialValue", Float.NaN)) * worldScale;
        builder.offsetX = ((float) json.optDouble("finalValue", Float.NaN)) * worldScale;
        builder.offsetY = ((float) json.optDouble("singlePointValue", Float.NaN)) * worldScale;
        // An unknown function name throws IllegalArgumentException, which loadBrushes does not
        // wrap.
        PropertyFunction propertyFunction = parsePropertyFunction(json.getString("function"));
        Objects.requireNonNull(propertyFunction, "propertyFunction");
        builder.propertyFunction = propertyFunction;
        builder.functionParameter = (float) json.optDouble("functionParameter", 0.0);
        builder.flipFlag = json.getBoolean("flip");
        JSONObject smoothingObj = json.optJSONObject("smoothing");
        SmoothingInfo smoothingInfo = smoothingObj == null ? null : new SmoothingInfo((float) smoothingObj.getDouble("alpha"), (float) smoothingObj.getDouble("beta"));
        builder.smoothing = smoothingInfo;
        return builder;
    }

    /**
     * Reads the same value and smoothing fields as parsePropertyConfig. Instead of a single
     * function, it collects one FunctionInfo per input channel given as speedInfo, pressureInfo or
     * tiltInfo. The map is empty when none of these is present.
     */
    public static ExtendedPathConfig.ExtendedBuilder parseValueConfig(JSONObject json, float worldScale) throws JSONException {
        ExtendedPathConfig.ExtendedBuilder builder = new ExtendedPathConfig.ExtendedBuilder();
        builder.lowerX = ((float) json.optDouble("minValue", 0.0)) * worldScale;
        builder.lowerY = ((float) json.optDouble("maxValue", 0.0)) * worldScale;
        builder.upperX = ((float) json.optDouble("initialValue", Float.NaN)) * worldScale;
        builder.offsetX = ((float) json.optDouble("finalValue", Float.NaN)) * worldScale;
        builder.offsetY = ((float) json.optDouble("singlePointValue", Float.NaN)) * worldScale;
        JSONObject smoothingObj = json.optJSONObject("smoothing");
        SmoothingInfo smoothingInfo = smoothingObj == null ? null : new SmoothingInfo((float) smoothingObj.getDouble("alpha"), (float) smoothingObj.getDouble("beta"));
        builder.smoothing = smoothingInfo;
        HashMap<InputChannel, FunctionInfo> functionInfoMap = new HashMap<>();
        if (json.has("speedInfo"))
            functionInfoMap.put(InputChannel.SPEED, parseFunctionInfo(json.getJSONObject("speedInfo")));
        if (json.has("pressureInfo"))
            functionInfoMap.put(InputChannel.PRESSURE, parseFunctionInfo(json.getJSONObject("pressureInfo")));
        if (json.has("tiltInfo"))
            functionInfoMap.put(InputChannel.TILT, parseFunctionInfo(json.getJSONObject("tiltInfo")));
        builder.functionInfos = functionInfoMap;
        return builder;
    }

    /**
     * Each entry requires blendMode, randomizeFill, rotationMode, scattering, spacing, fillTexture
     * and name, plus exactly one of shapeTexture or shapeTextures.
     */
    public static SparseArray<ToolBrush> parseRenderingConfigs(JSONObject json) throws JSONException, BrushConfigException {
        SparseArray<ToolBrush> rendererMap = new SparseArray<>();
        JSONArray renderingArray = json.getJSONArray("renderingConfigs");

        for(int i = 0; i < renderingArray.length(); ++i) {
            JSONObject renderingObj = renderingArray.getJSONObject(i);
            ParticleBrushSpec spec = new ParticleBrushSpec(renderingObj.getInt("identifier"));
            spec.blendMode = BlendMode.valueOf(renderingObj.getString("blendMode"));
            spec.randomizeFill = renderingObj.getBoolean("randomizeFill");
            spec.rotationMode = RotationMode.valueOf(renderingObj.getString("rotationMode"));
            spec.scattering = (float)renderingObj.getDouble("scattering");
            spec.spacing = (float)renderingObj.getDouble("spacing");
            spec.texturePath = renderingObj.getString("fillTexture");
            // With a null fallback, optString returns null when the key is absent, which the check
            // below relies on.
            String shapeTexture = renderingObj.optString("shapeTexture", null);
            JSONArray shapeTextures = renderingObj.optJSONArray("shapeTextures");
            // Equal nullness means both keys are present or both are absent, and either case
            // throws.
            if ((shapeTexture == null) == (shapeTextures == null)) {
                throw new BrushConfigException("Invalid render configuration : both shapeTexture and shapeTextures are available");
            }

            if (shapeTexture != null) {
                // A single shape texture becomes a one-element array, so later code handles both
                // forms the same way.
                spec.extraTexturePaths = new String[] {shapeTexture};
            }else {
                String[] paths = new String[shapeTextures.length()];

                for (int pathIndex = 0; pathIndex < shapeTextures.length(); ++pathIndex) {
                    paths[pathIndex] = shapeTextures.getString(pathIndex);
                }
                spec.extraTexturePaths = paths;
            }

            ToolBrush brush = new ToolBrush(spec);
            // A missing name still fails the configuration
            renderingObj.getString("name");
            // Brushes are keyed by the spec's programHandle, which parseTools matches against
            // rendererId; a repeated key keeps the last brush.
            rendererMap.put(brush.spec.programHandle, brush);
        }

        return rendererMap;
    }

    /**
     * function and flip are required; functionParameter defaults to 0 and weight to 1.
     */
    public static FunctionInfo parseFunctionInfo(JSONObject json) throws JSONException {
        PropertyFunction propertyFunction = parsePropertyFunction(json.getString("function"));
        float functionParameter = (float) json.optDouble("functionParameter", 0.0);
        boolean flip = json.getBoolean("flip");
        float weight = (float) json.optDouble("weight", 1.0);
        return new FunctionInfo(propertyFunction, functionParameter, flip, weight);
    }

    /**
     * Compares the statement case-insensitively with each constant's toString, so "power" and
     * "POWER" both yield Power; any other text throws IllegalArgumentException.
     */
    public static PropertyFunction parsePropertyFunction(String statement) {
        PropertyFunction function;
        if (statement.equalsIgnoreCase(PropertyFunction.Periodic.toString())) {
            function = PropertyFunction.Periodic;
        } else if (statement.equalsIgnoreCase(PropertyFunction.Power.toString())) {
            function = PropertyFunction.Power;
        } else {
            if (!statement.equalsIgnoreCase(PropertyFunction.Sigmoid.toString()))
                throw new IllegalArgumentException("invalid property function");

            function = PropertyFunction.Sigmoid;
        }

        return function;
    }

    /**
     * Parsed dynamics for one identifier: the channel and property map, held as passed without a
     * copy, and the alpha constant, which is NaN when unset.
     */
    public static final class DynamicsSet {
        public final Map<ChannelKey, PathConfig> dynamics;
        public final float alphaConstant;

        public DynamicsSet(int identifier, HashMap dynamics, float alphaConstant) {
            this.dynamics = dynamics;
            this.alphaConstant = alphaConstant;
        }
    }
}
