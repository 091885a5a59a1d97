// Host part for Robolectric (stands in for Android): a shadow giving embedded activities their parent.
package stubstart;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Robolectric's ShadowActivity answers getParent() from its own field, which only
 * ShadowActivity.setParent fills, so an activity embedded by an ActivityGroup (DocumentActivity's
 * lists; every screen of the app is an ActivityGroup) saw no parent. This answers with the parent
 * that Activity.attach was given, as Android does.
 */
@Implements(ActivityGroup.class)
public class ShadowEmbeddedActivity extends ShadowActivityGroup {

	@RealObject
	private ActivityGroup activity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : ReflectionHelpers.<Activity>getField(activity, "mParent");
	}
}
