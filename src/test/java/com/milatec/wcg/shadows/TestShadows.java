/*
 * Robolectric shadows for the test setup: external storage reported as mounted, Activity shadows
 * that let tab activities find their parent group, shadows for TabHost and TabSpec with no
 * overrides, and an SDK sandbox check fixed to false. The Activity shadows form a chain, so
 * ActivityGroup and TabActivity inherit the same getParent fallback.
 */
package com.milatec.wcg.shadows;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that let the real TabHost and LocalActivityManager create MainAty's tab activities, and a
 * device whose storage card is mounted.
 */
public class TestShadows {
	@Implements(Environment.class)
	public static class MountedStorageShadow extends ShadowEnvironment {
		@Implementation
		protected static String getExternalStorageState() {
			return Environment.MEDIA_MOUNTED;
		}
	}

	@Implements(Activity.class)
	public static class ParentAwareShadowActivity extends ShadowActivity {
		/**
		 * mParent is the Activity field set from the parent passed to Activity.attach; it is read
		 * when Robolectric's own shadow reports no parent, so a tab activity can reach its group.
		 */
		@Implementation
		@Override
		protected Activity getParent() {
			Activity p = super.getParent();
			return p != null ? p : ReflectionHelpers.<Activity>getField(realActivity, "mParent");
		}
	}

	/**
	 * Extends the parent-aware shadow so ActivityGroup, and TabActivity below, keep the getParent
	 * fallback.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroupShadow extends ParentAwareShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivityShadow extends RealActivityGroupShadow {
	}

	/**
	 * Declares no methods of its own.
	 */
	@Implements(TabHost.class)
	public static class RealTabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandboxShadow {
		@Implementation
		public static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}
}
