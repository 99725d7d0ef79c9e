/*
 * Shows a swinging pendulum and a per-beat flash that follow the metronome's playback position,
 * along with the current BPM as text. onCreateView inflates the layout, keeps the TestView and
 * sizes the BPM text once the view has been laid out. start() runs a ticker at about 30 Hz on one
 * background thread. Each tick reads the position from MetronomeController2, writes mAngle and
 * mAlpha into the TestView, and calls postInvalidate so the view redraws on the UI thread. stop()
 * shuts that thread down. The nested GL classes set up an OpenGL ES 2.0 surface whose renderer
 * rotates its drawing by mAngle.
 */
package com.ixdenia.timetrainer.Displays

import android.content.Context
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.ixdenia.timetrainer.R
import com.ixdenia.timetrainer.app.MetronomeController2

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class DisplayPendulum : DisplayBase() {

    private lateinit var gridHighlight: ImageView;

    var testView: TestView? = null;

    private var gLView: GLSurfaceView? = null;
    var frame: Int = 0;
    private val writer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Tick period is 1000/30 = 33 ms after integer division, so the ticker actually runs about
     * 30.3 times per second.
     */
    private val TIMES_PER_SECOND = 30;

    /**
     * Peak mAngle, reached at half-beat positions: pos 0.5 gives +25 and pos 1.5 gives -25, so one
     * full swing takes two beats.
     */
    private val maxAngle:Float = 25.0f;
    /**
     * While stopped, each tick multiplies the angle by this factor: 25 falls to about 1.4 after 10
     * ticks (0.75^10 ≈ 0.056), roughly a third of a second.
     */
    private val angleDecayRate: Float = .75f;
    /**
     * Fraction of a beat over which the flash fades from 255 to 0; at 0.125 into a beat mAlpha is
     * 255 × (1 − 0.5) = 127.
     */
    val flashDuration = 0.25f;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("lslog", ")))))))))))))))))))))))))CREATING DISPLAY");
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        Log.d("lslog", ")))))))))))))))))))))))))CREATING DISPLAY VIEW");

            val v = inflater.inflate(R.layout.fragment_display_pendulum, container, false);

            testView = v?.findViewById<TestView>(R.id.test_view);
            testView?.mAngle = 0f;

            // The highlight starts fully transparent.
            gridHighlight = v.findViewById(R.id.display_pendulum_grill_bg_on);
            gridHighlight.setAlpha(0f);

            bpmDisplay = v?.findViewById(R.id.display_pendulum_text_bpm);
            // Deferred until after layout so that measuredHeight is set; text size is 0.3 × 0.75 =
            // 22.5% of the view height, e.g. 180 px for an 800 px view.
            v.post {
                var baseSize = v.measuredHeight;
                var factor = 0.3f;
                var textMultiplier = 0.75f;
                var residual = baseSize * factor * textMultiplier;

                bpmDisplay?.setTextSize(TypedValue.COMPLEX_UNIT_PX, residual);

                Log.d("lslog", "Getting height " + residual.toString());
            }

            initTapTempo(v);
            return v;
    }

    override fun stop() {
        writer.shutdownNow()
    }

    override fun start() {
        // Runs on the executor thread rather than the UI thread, which is why the views are
        // updated through postInvalidate instead of invalidate.
        writer.scheduleAtFixedRate({
            try {
                frame++;
                if (testView != null) {
                    if (MetronomeController2.isPlaying()) {
                        // The code below treats the whole part of pos as a beat count and its
                        // fraction as progress through the current beat.
                        val pos = (MetronomeController2.getBeatPosition() ?: 0f) + MetronomeController2.getCurrentBeat() ?: 0f;
                        testView?.mAngle = (
                            maxAngle * Math.sin((Math.PI.toFloat() * pos).toDouble()).toFloat()
                        );
                        // Fade is driven by the fractional part only, so the flash restarts at
                        // full alpha at the start of every beat.
                        testView?.mAlpha = (
                            (255 * (1f - Math.min(1.0f, (pos - Math.floor(pos.toDouble()).toFloat()) / flashDuration))).toInt()
                        );
                    } else {
                        // mAlpha is left as it was, so the flash keeps its last value after
                        // playback stops.
                        testView?.mAngle = testView!!.mAngle * angleDecayRate;
                    }

                    testView?.postInvalidate();
                }

            } catch (e: Exception) {
                // Catching here keeps the ticker alive, because a ScheduledExecutorService cancels
                // all later runs of a task that throws.
                e.printStackTrace();
            }
        }, 0, (1000/TIMES_PER_SECOND).toLong(), TimeUnit.MILLISECONDS);
    }

    override fun setBpm(currentBpm: Int) {
        Log.d("lslog", "Pendulum is now setting bpm to " + currentBpm + " with activity " + activity + " 00");
        Log.d("lslog", "BPM DISPLAY IS " + bpmDisplay);
        // May be called off the UI thread, so the text change is posted; if the fragment has no
        // activity, the update is dropped.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                bpmDisplay?.setText(currentBpm.toString());
                bpmDisplay?.invalidate();
            }
        });
    }

    override fun setPlaying(playing: Boolean) {
        System.out.print("Set playing in pendulum fragment")
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (playing) {

                }
                else {

                }
            }
        });
    }


    fun onButtonPressed(uri: Uri) {

    }

    companion object {
        @JvmStatic
        fun newInstance() =
                DisplayPendulum().apply {
                    arguments = Bundle().apply {

                    }
                }

    }

    /**
     * setEGLContextClientVersion must come before setRenderer, which starts the GL thread.
     */
    class PendulumGLSurfaceView(context: Context) : GLSurfaceView(context) {

        private val renderer: MyGLRenderer;

        init {
            // Create an OpenGL ES 2.0 context
            setEGLContextClientVersion(2);

            renderer = MyGLRenderer(context);

            setRenderer(renderer);
        }
    }

    /**
     * Square and Sprite are created in onSurfaceChanged on the GL thread, where a context exists.
     * GLSurfaceView calls it before the first onDrawFrame, so the lateinit fields are set before
     * drawing.
     */
    class MyGLRenderer(context: Context) : GLSurfaceView.Renderer {

        private val mContext = context;

        private lateinit var mSquare: Square
        private lateinit var mSprite: Sprite;


        // mMVPMatrix is an abbreviation for "Model View Projection Matrix"
        private val mMVPMatrix = FloatArray(16)
        private val mProjMatrix = FloatArray(16)
        private val mVMatrix = FloatArray(16)
        private val mRotationMatrix = FloatArray(16)

        /**
         * Rotation in degrees about the −z axis, applied on every frame.
         */
        var mAngle: Float = 0f

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Set the background frame color
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        }

        override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)

            // Example: a 1080×1920 surface gives 0.5625, which keeps the horizontal frustum bounds
            // proportional to the aspect ratio. The near plane at 3 matches the camera's distance
            // from the origin set in onDrawFrame.
            val ratio: Float = width.toFloat() / height

            // this projection matrix is applied to object coordinates
            // in the onDrawFrame() method
            Matrix.frustumM(mProjMatrix, 0, -ratio, ratio, -1f, 1f, 3f, 7f)

            // initialize a square
            mSquare = Square();
            mSprite = Sprite(mContext)
        }

        override fun onDrawFrame(unused: GL10) {
            // draw background color
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

            // Set the camera position (View matrix)
            Matrix.setLookAtM(mVMatrix, 0, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)

            // Calculate the projection and view transformation
            Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0)

            // Create a rotation transformation
            Matrix.setRotateM(mRotationMatrix, 0, mAngle, 0f, 0f, -1.0f)

            // Combine the rotation matrix with the projection and camera view
            Matrix.multiplyMM(mMVPMatrix, 0, mRotationMatrix, 0, mMVPMatrix, 0)

            // Draw square
            mSquare.draw()

            // The sprite receives the combined projection, view and rotation matrix, while the
            // square is drawn without it.
            mSprite.Draw(mMVPMatrix);
        }
    }

}
