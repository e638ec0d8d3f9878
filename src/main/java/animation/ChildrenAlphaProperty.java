/*
 * Animatable float property that fades the children of a ViewGroup together while the group's own
 * alpha stays unchanged; the last value set is stored in a view tag so that get can report it.
 */
package animation;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.bamboopapertab.R;

public final class ChildrenAlphaProperty extends Property {
        public static final ChildrenAlphaProperty instance = new ChildrenAlphaProperty();

        public ChildrenAlphaProperty() {
            super(Float.class, "childrenAlpha");
        }

        @Override
        public Object get(Object object) {
            Float childrenAlpha = (Float) ((ViewGroup) object).getTag(R.id.mtrl_internal_children_alpha_tag);
            if (childrenAlpha != null) {
                return childrenAlpha;
            }
            // With no tag, the children were never faded through this property, so fully opaque is
            // reported.
            return 1f;
        }

        @Override
        public void set(Object object, Object value) {
            ViewGroup group = (ViewGroup) object;
            float alpha = (Float) value;
            group.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
            int childCount = group.getChildCount();
            // Only the children present at this moment are changed; views added later keep their
            // own alpha.
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                child.setAlpha(alpha);
            }
        }
    }
