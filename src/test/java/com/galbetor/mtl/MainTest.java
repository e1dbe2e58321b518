/*
 * Starts Main under Robolectric with the script copied into the files directory, then drives its
 * view with layouts, touches, keys, display rotations and sensor events, and checks the lines the
 * core prints to System.out, which is captured before each test and restored after. start and
 * await form the common path: start copies the script, builds the activity, takes the content
 * view's first child and waits for the first frame; await polls the captured text, idling the main
 * looper, until the expected lines appear in order or ten seconds pass. The 2d test clears
 * Config.metal3d, which restore sets back.
 */
package com.galbetor.mtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Main and its core, read from what the stand-in core says through Metal.messageMe. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Everything printed to System.out during a test, including lines from the core's own threads.
     */
    private final ByteArrayOutputStream said = new ByteArrayOutputStream();
    private PrintStream out;
    private ActivityController<Main> controller;
    private View view;
    private String firstLine;

    @Before
    public void captureWhatTheCoreSays() {
        out = System.out;
        // Autoflush makes each println visible to await as soon as it is written.
        System.setOut(new PrintStream(said, true));
    }

    @After
    public void restore() {
        System.setOut(out);
        Config.metal3d = true;
    }

    /** Copies the script as Splash does, starts Main and waits for its core's first frame. */
    private void start() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Copies the script with force set, as a leftover copy from another test would otherwise
        // stay.
        new Assets(app.getAssets(), app).need(Config.code, true);
        firstLine = new BufferedReader(new InputStreamReader(app.getAssets().open(Config.code))).readLine();
        controller = Robolectric.buildActivity(Main.class).setup();
        view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The core is expected to print the script's first line, then event 4 0 0, then its first
        // frame line.
        await(firstLine + "\nevent 4 0 0\nframe ");
    }

    /** Waits until the core has said these lines, one after another. */
    private void await(String lines) {
        // A ten second deadline; without it a core that never prints would hang the test.
        long end = System.nanoTime() + 10_000_000_000L;
        // Matches the whole text so far, so lines printed before this call also count.
        while (!said.toString().contains(lines)) {
            if (System.nanoTime() > end) fail("expected\n" + lines + "\nbut the core said\n" + said);
            // Runs what the core or renderer posted to the main thread while we wait.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Metal metal() {
        // Reads the view's private mtl field by reflection.
        return ReflectionHelpers.getField(view, "mtl");
    }

    private String frame(int orientation, String acceleration) {
        // A frame line holds the view's current width and height, the orientation, then the
        // acceleration, ended by a newline.
        return "frame " + view.getWidth() + " " + view.getHeight() + " " + orientation + " " + acceleration + "\n";
    }

    @Test
    public void coreStartsOnTheFirstSurfaceWithTheCopiedScript() throws IOException {
        start();
        await(firstLine + "\nevent 4 0 0\n" + frame(0, "0 0 0"));
        Window window = controller.get().getWindow();
        assertTrue(view instanceof View3d);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertNotEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void newSizeIn3dSendsSizeThenFrameDrawnOnTheGlThread() throws IOException {
        start();
        view.layout(0, 0, 200, 100);
        // Laying out at 200 by 100 makes the surface shadow call surfaceCreated and
        // surfaceChanged, and the GL shadow then runs onSurfaceChanged and onDrawFrame on its
        // thread, so the size event comes before the frame and the draw line.
        await("event 3 200 100\nevent 4 0 0\nframe 200 100 0 0 0 0\ndraw 200 100 1\n");
    }

    @Test
    public void newSizeIn2dRebuildsTheBitmapAndBlitsIt() throws IOException {
        Config.metal3d = false;
        start();
        assertTrue(view instanceof View2d);
        view.layout(0, 0, 200, 100);
        await("event 3 200 100\nevent 4 0 0\nframe 200 100 0 0 0 0\n");
        // The bitmap is expected to match the new view size.
        assertEquals(200, metal().getBitmap().getWidth());
        assertEquals(100, metal().getBitmap().getHeight());
        View2d view2d = (View2d) view;
        // Destroys and recreates the surface before blit, so blit runs against a surface that came
        // back; the test passes if nothing throws.
        view2d.surfaceDestroyed(view2d.getHolder());
        view2d.surfaceCreated(view2d.getHolder());
        view2d.blit();
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds one x, y pair per pointer, so 10, 20, 30, 40 gives two pointers; pointer i gets
        // id i.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesSendPointersThenTheAction() throws IOException {
        start();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 15, 25));
        // Pointer index 1 goes in the index bits, so pointer 1 at 30, 40 lifts while pointer 0
        // stays down.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                10, 20, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 6));
        // Per these lines each touch starts with event 7, then event 8 for each pointer still
        // down, then the action at the acting pointer; the up actions send no event 8 for the
        // lifted pointer, and cancel ends with event 2 as up does.
        await("event 7 0 0\nevent 8 10 20\nevent 0 10 20\n"
                + "event 7 0 0\nevent 8 15 25\nevent 1 15 25\n"
                + "event 7 0 0\nevent 2 15 25\n"
                + "event 7 0 0\nevent 8 10 20\nevent 2 30 40\n"
                + "event 7 0 0\nevent 8 5 6\nevent 2 5 6\n");
    }

    @Test
    public void keysSendTheirCharacterOrMapping() throws IOException {
        start();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        int[] keys = {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_MOVE_END};
        for (int key : keys) view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        // A sends its character 97 on down and up; the others map to fixed numbers, and F1 is
        // expected to send nothing, as no line lies between the home and end ones.
        await("event 5 97 0\nevent 6 97 0\nevent 5 8 0\nevent 5 13 0\nevent 5 65361 0\nevent 5 65366 0\n"
                + "event 5 65360 0\nevent 5 65367 0\n");
    }

    @Test
    public void displayRotationReachesTheCoreAsItsOrientation() throws IOException {
        start();
        // Rotation 1 is expected to give orientation 2 and rotation 2 to give 1; 0 and 3 stay as
        // they are.
        int[] orientations = {0, 2, 1, 3};
        for (int rotation = 0; rotation < 4; rotation++) {
            // Clears older output so a frame line from an earlier rotation cannot match.
            said.reset();
            shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(rotation);
            ((View3d) view).requestRender();
            await(frame(orientations[rotation], "0 0 0"));
        }
    }

    @Test
    public void accelerometerIsRegisteredAtTheCoresRateAndReachesItsFrames() throws IOException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before start so that Main finds it when it registers.
        shadowOf(sensors).addSensor(accelerometer);
        start();
        Main main = controller.get();
        assertTrue(shadowOf(sensors).hasListener(main, accelerometer));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        ((View3d) view).requestRender();
        // The sent values 1, 2 and 3 are expected in the next frame line.
        await(frame(0, "1 2 3"));
        controller.pause();
        // Pausing must unregister every listener Main holds.
        assertFalse(shadowOf(sensors).hasListener(main));
    }

    @Test
    public void coreShowsAndHidesTheSoftKeyboard() throws IOException {
        start();
        // Gives the window focus before the keyboard calls.
        controller.windowFocusChanged(true);
        InputMethodManager input = (InputMethodManager) controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        metal().showKeyboard();
        assertTrue(shadowOf(input).isSoftInputVisible());
        metal().hideKeyboard();
        assertFalse(shadowOf(input).isSoftInputVisible());
    }

    @Test
    public void stopEndsTheProcess() throws IOException {
        start();
        controller.pause().stop();
        // ShadowProcess records the kill of this process's pid, so stopping is expected to kill
        // it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
