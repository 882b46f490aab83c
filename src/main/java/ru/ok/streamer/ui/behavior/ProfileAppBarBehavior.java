/*
 * Replaces the app bar's nested fling handling so that, after the list has consumed a downward
 * fling, the app bar expands only if the list inside a SwipeAppBarRefreshLayout shows its first
 * item completely. Private members of the library behavior classes are reached by reflection.
 * invokeMethod looks methods up by name and argument types, and fling calls the base fling two
 * levels up the hierarchy. The result is written back into the inherited mWasNestedFlung field.
 */
package ru.ok.streamer.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.ok.live.R;
import ru.ok.streamer.ui.widget.SwipeAppBarRefreshLayout;

public class ProfileAppBarBehavior extends AppBarLayout.Behavior {

    public ProfileAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Boxed Integer, Float and Double arguments are mapped to their primitive types so that
     * methods declared with int, float or double parameters are found; every other argument is
     * matched by its exact runtime class.
     */
    private Object invokeMethod(Object instance, Class clazz, String method, Object... args)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class[] classes = new Class[args.length];
        int i = 0;
        for (Object arg : args) {
            Class type = arg.getClass();
            if (type == Integer.class) type = int.class;
            if (type == Float.class) type = float.class;
            if (type == Double.class) type = double.class;
            classes[i++] = type;
        }
        Method m = clazz.getDeclaredMethod(method, classes);
        m.setAccessible(true);
        return m.invoke(instance, args);
    }

    @Override
    public boolean onNestedFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target, float velocityX, float velocityY, boolean consumed) {
        // Stays false unless the target is a SwipeAppBarRefreshLayout whose list has a layout
        // manager.
        boolean isAtStart = false;

        if (target instanceof SwipeAppBarRefreshLayout) {
            RecyclerView recyclerView = target.findViewById(R.id.recyclerView);
            if (recyclerView != null) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int offset = 0;
                    if (layoutManager instanceof LinearLayoutManager) {
                        // If no item is completely visible, the position is -1, so abs gives 1 and
                        // the list does not count as at its start; only position 0 does.
                        offset = Math.abs(((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition());
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager sgLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                        int[] spans = new int[sgLayoutManager.getSpanCount()];
                        // Only the first span's position is checked.
                        offset = Math.abs(sgLayoutManager.findFirstCompletelyVisibleItemPositions(spans)[0]);
                    }
                    isAtStart = offset == 0;
                }
            }
        }

        boolean mWasNestedFlung = false;
        try {

            // For an unconsumed fling, the app bar flings across its whole range, from minus the
            // total scroll range up to 0, with the velocity negated.
            if (!consumed) {
                mWasNestedFlung = fling(coordinatorLayout, child, -child.getTotalScrollRange(), 0, -velocityY);
            } else if (velocityY < 0.f) {
                // For a consumed fling with negative velocity, the target is the collapsed offset
                // plus the up pre-scroll range: a range of 300 and a pre-scroll of 100 give -200.
                // The bar animates there only if it sits below that offset and the list is at its
                // start.
                int targetScroll = -child.getTotalScrollRange() +
                        (int) invokeMethod(child, child.getClass(), "getUpNestedPreScrollRange");
                int curScroll = (int) invokeMethod(this, getClass().getSuperclass(), "getTopBottomOffsetForScrollingSibling");
                if (curScroll < targetScroll && isAtStart) {
                    invokeMethod(this, getClass().getSuperclass(), "animateOffsetTo", coordinatorLayout, child, targetScroll);
                    mWasNestedFlung = true;
                }
            } else {
                // Otherwise the target is minus the up pre-scroll range, for example -100, and a
                // current offset above it, such as -50, is animated to -100.
                int targetScroll = -(int) invokeMethod(child, child.getClass(), "getUpNestedPreScrollRange");
                int curScroll = (int) invokeMethod(this, getClass().getSuperclass(), "getTopBottomOffsetForScrollingSibling");
                if (curScroll > targetScroll) {
                    invokeMethod(this, getClass().getSuperclass(), "animateOffsetTo", coordinatorLayout, child, targetScroll);
                    mWasNestedFlung = true;
                }
            }

            // A reflection failure is printed and skips this write; the method then returns
            // whatever the local flag held when the failure happened.
            Field f = getClass().getSuperclass().getDeclaredField("mWasNestedFlung");
            f.setAccessible(true);
            f.set(this, mWasNestedFlung);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return mWasNestedFlung;
    }

    private boolean fling(CoordinatorLayout coordinatorLayout, AppBarLayout layout, int minOffset, int maxOffset, float velocityY)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method m = getClass().getSuperclass().getSuperclass().getDeclaredMethod(
                "fling",
                CoordinatorLayout.class, android.view.View.class, int.class, int.class, float.class);
        m.setAccessible(true);
        return (boolean) m.invoke(this, coordinatorLayout, layout, minOffset, maxOffset, velocityY);
    }

}
