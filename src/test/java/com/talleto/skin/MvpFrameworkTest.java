/*
 * Checks the MVP base classes through small subclasses. A presenter named by @CreatePresenter is
 * created and attached to its view, keeps state across recreation only through
 * onSaveInstanceState, and is destroyed and detached when its owner goes away. Pres records those
 * presenter callbacks, Frag and AttachFrag count lazyLoadData calls, and Act records its setup
 * hooks in order. Fragments are added under the tag "f" so that the rebuilt instance can be found
 * after the activity is recreated.
 */
package com.talleto.skin;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welmerio.mvpframework.factory.CreatePresenter;
import com.welmerio.mvpframework.presenter.BaseMvpPresenter;
import com.welmerio.mvpframework.view.AbstractAttachOnCreateFragment;
import com.welmerio.mvpframework.view.AbstractFragment;
import com.welmerio.mvpframework.view.AbstractMvpAppCompatActivity;
import com.welmerio.mvpframework.view.BaseMvpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(SkinTestRunner.class)
public class MvpFrameworkTest {

    public static class Pres extends BaseMvpPresenter<BaseMvpView> {
        String token;
        boolean created, destroyed;

        @Override
        public void onCreatePersenter(Bundle savedState) {
            created = true;
            // The bundle is null on first creation. After recreation it carries the token saved by
            // the previous presenter.
            token = savedState == null ? null : savedState.getString("token");
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Writing the token here is the only way it reaches the next presenter.
            outState.putString("token", token);
        }

        @Override
        public void onDestroyPersenter() {
            destroyed = true;
        }
    }

    @CreatePresenter(Pres.class)
    public static class Frag extends AbstractFragment<BaseMvpView, Pres> implements BaseMvpView {
        int loads;
        public void reSavedInstanceState(Bundle b) {}
        public void eventLinster() {}
        public void initView(View v) {}
        /**
         * Any real layout will do, because the view hooks are empty.
         */
        public int contentLayoutId() { return R.layout.qr_code; }
        public void initData() {}
        /**
         * Counts lazy loads so the tests can check that a load happens exactly once.
         */
        public void lazyLoadData() { loads++; }
    }

    @CreatePresenter(Pres.class)
    public static class AttachFrag extends AbstractAttachOnCreateFragment<BaseMvpView, Pres> implements BaseMvpView {
        int loads;
        public void reSavedInstanceState(Bundle b) {}
        public void eventLinster() {}
        public void initView(View v) {}
        public int contentLayoutId() { return R.layout.qr_code; }
        public void initData() {}
        public void lazyLoadData() { loads++; }
    }

    @CreatePresenter(Pres.class)
    public static class Act extends AbstractMvpAppCompatActivity<BaseMvpView, Pres> implements BaseMvpView {
        /**
         * Each hook appends its name, so the list shows the order in which the base activity calls
         * them.
         */
        final List<String> calls = new ArrayList<>();
        public void setWindowParam() { calls.add("window"); }
        public int contentLayoutId() { calls.add("layout"); return R.layout.qr_code; }
        public void initView() { calls.add("view"); }
        public void initData() { calls.add("data"); }
        public void eventLinster() { calls.add("events"); }
        public void saveInstanceState(Bundle outState) {}
    }

    private static void add(ActivityController<FragmentActivity> c, Fragment f) {
        // commitNow runs the transaction synchronously, so the fragment is attached when this
        // returns.
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "f").commitNow();
    }

    @Test
    public void fragmentPresenterAttachesOnResumeKeepsStateAndLoadsLazilyOnce() {
        Frag early = new Frag();
        early.setUserVisibleHint(true); // before the view exists: applied once it does
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        add(c, early);
        Pres first = early.getMvpPresenter();
        assertTrue(first.created);
        assertSame(early, first.getMvpView());
        // The hint given before the view existed is applied once the view is created, which gives
        // one load.
        assertEquals(1, early.loads);
        early.setUserVisibleHint(true);
        early.setUserVisibleHint(false);
        early.setUserVisibleHint(true);
        // Toggling the hint again does not load a second time.
        assertEquals(1, early.loads);

        first.token = "t1";
        // Recreation destroys the activity and its fragment. The fragment manager rebuilds the
        // fragment under the same tag.
        c.recreate();
        Frag again = (Frag) c.get().getSupportFragmentManager().findFragmentByTag("f");
        assertNotSame(early, again);
        assertTrue(first.destroyed);
        assertNull(first.getMvpView());
        Pres second = again.getMvpPresenter();
        assertNotSame(first, second);
        // The token reaches the new presenter only through the saved instance state.
        assertEquals("t1", second.token);
        assertSame(again, second.getMvpView());
    }

    @Test
    public void attachOnCreateFragmentReadsSubclassAnnotationAndAttachesInOnCreate() {
        // The activity is only created, not started, so the fragment can be observed before it
        // resumes.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).create();
        AttachFrag f = new AttachFrag();
        add(c, f);
        // The fragment has not resumed, yet its presenter is already created and attached, which
        // happens in onCreate.
        assertFalse(f.isResumed());
        Pres p = f.getMvpPresenter();
        assertNotNull(p);
        assertSame(f, p.getMvpView());
        f.setUserVisibleHint(true); // before the view exists: applied once it does
        c.start();
        // Starting the activity creates the view, so the earlier hint is applied and one load
        // runs.
        assertEquals(1, f.loads);
    }

    @Test
    public void activityCreatesPresenterRunsHooksRestoresAndDestroys() {
        ActivityController<Act> c = Robolectric.buildActivity(Act.class).setup();
        Act act = c.get();
        // setup runs the hooks in this order: window params, layout, view, data, then event
        // listeners.
        assertEquals(Arrays.asList("window", "layout", "view", "data", "events"), act.calls);
        assertNotNull(act.findViewById(android.R.id.content));
        Pres first = act.getMvpPresenter();
        assertSame(act, first.getMvpView());
        first.token = "t2";

        c.recreate();
        assertTrue(first.destroyed);
        Pres second = c.get().getMvpPresenter();
        assertNotSame(first, second);
        assertEquals("t2", second.token);
        assertSame(c.get(), second.getMvpView());

        // Destroying the activity for good destroys the presenter and detaches its view.
        c.pause().stop().destroy();
        assertTrue(second.destroyed);
        assertNull(second.getMvpView());
    }
}
