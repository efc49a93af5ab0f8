/*
 * Stand-in for the floating-view library's listener (no registry here serves that library):
 * only the callback that ChatHeadService implements.
 */
package jp.co.recruit_lifestyle.android.floatingview;

public interface FloatingViewListener {

	/** The head was dropped on the trash. */
	void onFinishFloatingView();
}
