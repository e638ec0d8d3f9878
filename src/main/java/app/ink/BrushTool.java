package app.ink;

import com.renreria.ink.path.ExtendedPathBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.rasterization.BlendMode;

import java.util.Map;

import app.brush.config.ToolBrush;

/**
 * A drawing tool of the toolset file: its brush, the blend mode of its strokes, its constant alpha
 * and the path configurations of its dynamics, keyed by input channel and property.
 */
public final class BrushTool {

    /**
     * The input that drives a stroke's width and alpha.
     */
    public enum InputChannel {
        SPEED,
        PRESSURE,
        TILT
    }

    /**
     * Key of a dynamics configuration: one property for one input channel.
     */
    public static final class ChannelKey {
        public final InputChannel channel;
        public final PathBuilder.PropertyName property;

        public ChannelKey(InputChannel channel, PathBuilder.PropertyName property) {
            this.channel = channel;
            this.property = property;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ChannelKey)) {
                return false;
            }
            ChannelKey key = (ChannelKey) other;
            return key.channel == channel && key.property == property;
        }

        @Override
        public int hashCode() {
            return channel.hashCode() * 31 + property.hashCode();
        }
    }

    /**
     * A tool setting read when the tool is applied.
     */
    public static final class Setting {
        private final Object value;

        public Setting(Object value) {
            this.value = value;
        }

        public Object value() {
            return value;
        }
    }

    /**
     * Collects a tool's values while its JSON is read; BrushConfigLoader checks them and builds the
     * tool.
     */
    public static final class ToolBuilder {
        public Integer toolId;
        public String name;
        public BlendMode layerBlendMode;
        public ToolBrush toolBrush;
        public Map<ChannelKey, PathConfig> dynamics;
        public Float alphaConstant;
    }

    public final int id;
    public final String name;
    public final ToolBrush brushInfo;
    public final BlendMode blendMode;
    public final float alpha;
    public final Map<ChannelKey, PathConfig> dynamics;
    /**
     * Point prediction (the pen's history fed ahead of the stroke) is off.
     */
    public final Setting prediction = new Setting(Boolean.FALSE);

    public BrushTool(int id, String name, ToolBrush brushInfo, BlendMode blendMode, float alpha, Map<ChannelKey, PathConfig> dynamics) {
        this.id = id;
        this.name = name;
        this.brushInfo = brushInfo;
        this.blendMode = blendMode;
        this.alpha = alpha;
        this.dynamics = dynamics;
    }

    public PathConfig getPropertyConfig(InputChannel channel, PathBuilder.PropertyName property) {
        return dynamics.get(new ChannelKey(channel, property));
    }

    /**
     * Configures the tilt builder's property from the tool's tilt configuration: the value range
     * (scaled), the movement threshold, each input channel's function and the velocity and
     * pressure ranges. Nothing is set when the tool has no such configuration.
     */
    public void applyPropertyConfig(ExtendedPathBuilder builder, PathBuilder.PropertyName property, float scale) {
        PathConfig config = getPropertyConfig(InputChannel.TILT, property);
        if (!(config instanceof PathConfig.ExtendedPathConfig)) {
            return;
        }
        PathConfig.ExtendedPathConfig extended = (PathConfig.ExtendedPathConfig) config;
        builder.setMovementThreshold(extended.movementThreshold);
        for (Map.Entry<InputChannel, PathConfig.FunctionInfo> entry : extended.functionInfos.entrySet()) {
            ExtendedPathBuilder.ChannelType type;
            switch (entry.getKey()) {
                case SPEED:
                    type = ExtendedPathBuilder.ChannelType.Velocity;
                    break;
                case PRESSURE:
                    type = ExtendedPathBuilder.ChannelType.Pressure;
                    break;
                default:
                    type = ExtendedPathBuilder.ChannelType.Tilt;
                    break;
            }
            PathConfig.FunctionInfo info = entry.getValue();
            builder.setChannelConfig(property, type, info.propertyFunction,
                    extended.lowerX * scale, extended.lowerY * scale, info.shouldFlip);
        }
        builder.setChannelRange(ExtendedPathBuilder.ChannelType.Velocity, extended.scaleX, extended.scaleY);
        builder.setChannelRange(ExtendedPathBuilder.ChannelType.Pressure, extended.scaleZ, extended.scaleW);
    }
}
