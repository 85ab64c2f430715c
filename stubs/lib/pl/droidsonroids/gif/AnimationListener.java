package pl.droidsonroids.gif;

/** Stand-in for android-gif-drawable's AnimationListener (the real library decodes GIFs in native code). */
public interface AnimationListener {
    /** Called after each finished loop; loopNumber counts from 0. */
    void onAnimationCompleted(int loopNumber);
}
