/*
 * Builds busy and progress dialogs from static settings that can be changed. The theme and layout
 * are looked up by resource name in the app package, a dialog class is chosen, and initLayout is
 * called with the layout id before the dialog is returned. The default classes are built directly.
 * Any other configured class is created by reflection through its public (Context, int)
 * constructor, and the default class is used if that fails. A theme or layout name that is not
 * found resolves to 0, and layout 0 makes the dialog use DefaultView.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.content.res.Resources;

import com.hp.eos.android.context.RuntimeContext;

import java.lang.reflect.Constructor;

public class DialogFactory
{
    private static final String                                DEFAULT_BUSY_DIALOG_LAYOUT     = "default_busy_dialog";

    private static final String                                DEFAULT_PROGRESS_DIALOG_LAYOUT = "default_progress_dialog";

    private static final String                                DEFAULT_DIALOG_THEME           = "default_dialog";

    /**
     * Kept so the create methods can tell, by identity, whether the configured class is still the
     * default.
     */
    private static final Class<? extends BusyDialog>           DEFAULT_BUSY_DIALOG            = DefaultBusyDialog.class;

    private static final Class<? extends ProgressDialog>       DEFAULT_PROGRESS_DIALOG        = DefaultProgressDialog.class;

    /**
     * config entire busy/progress dialog theme.
     */
    public static String                                       DIALOG_THEME                   = DEFAULT_DIALOG_THEME;

    /**
     * config busy dialog class, the class must extends BusyDialog and have a public (Context, int) constructor.
     */
    public static Class<? extends BusyDialog>                  BUSY_DIALOG                    = DEFAULT_BUSY_DIALOG;

    /**
     * config busy dialog layout.
     */
    public static String                                       BUSY_DIALOG_LAYOUT             = DEFAULT_BUSY_DIALOG_LAYOUT;

    /**
     * config progress dialog class, the class must extends ProgressDialog and have a public (Context, int) constructor.
     */
    public static Class<? extends ProgressDialog>              PROGRESS_DIALOG                = DEFAULT_PROGRESS_DIALOG;

    /**
     * config progress dialog layout.
     */
    public static String                                       PROGRESS_DIALOG_LAYOUT         = DEFAULT_PROGRESS_DIALOG_LAYOUT;

    /**
     * The ids are looked up from the current static names on every call, so reassigning a name
     * affects only dialogs created afterwards.
     */
    public static BusyDialog createBusyDialog(Context context)
    {
        Resources resources = context.getResources();
        int theme_id = getTheme(resources, DIALOG_THEME);
        int layout_id = getLayout(resources, BUSY_DIALOG_LAYOUT);
        return createBusyDialog(context, theme_id, layout_id);
    }

    public static BusyDialog createBusyDialog(final Context context, final int theme_id, final int layout_id)
    {
        BusyDialog view;
        // The comparison is by identity: only the exact default class skips reflection.
        if (BUSY_DIALOG == DEFAULT_BUSY_DIALOG)
        {
            view = new DefaultBusyDialog(context, theme_id);
        }
        else
        {
            try
            {
                // getConstructor finds only public constructors. A class with only a protected
                // one, as the defaults have, fails here and falls back to the default dialog.
                final Constructor<? extends BusyDialog> constructor = BUSY_DIALOG.getConstructor(Context.class,
                    int.class);
                view = constructor.newInstance(context, theme_id);
            }
            catch (final Exception e)
            {
                // Any failure, whether the constructor is missing, not accessible or throws, is
                // printed and replaced by the default dialog.
                e.printStackTrace();
                view = new DefaultBusyDialog(context, theme_id);
            }
        }
        // Every path ends here, so a custom class gets the layout and the non-cancelable setting
        // the same way as the default.
        view.initLayout(layout_id);
        return view;
    }

    public static ProgressDialog createProgressDialog(Context context)
    {
        Resources resources = context.getResources();
        int theme_id = getTheme(resources, DIALOG_THEME);
        int layout_id = getLayout(resources, PROGRESS_DIALOG_LAYOUT);
        return createProgressDialog(context, theme_id, layout_id);
    }

    /**
     * Mirrors createBusyDialog: ids of 0 are accepted, and layout 0 selects DefaultView.
     */
    public static ProgressDialog createProgressDialog(final Context context, final int theme_id, final int layout_id)
    {
        ProgressDialog view;
        if (PROGRESS_DIALOG == DEFAULT_PROGRESS_DIALOG)
        {
            view = new DefaultProgressDialog(context, theme_id);
        }
        else
        {
            try
            {
                final Constructor<? extends ProgressDialog> constructor = PROGRESS_DIALOG.getConstructor(Context.class,
                    int.class);
                view = constructor.newInstance(context, theme_id);
            }
            catch (final Exception e)
            {
                // Unlike the busy path, a failed reflective creation falls back without printing
                // the exception.
                view = new DefaultProgressDialog(context, theme_id);
            }
        }
        view.initLayout(layout_id);
        return view;
    }

    public static int getTheme(Resources r, String root_name)
    {
        // The package name comes from RuntimeContext's context, not from the Resources passed in.
        // getIdentifier returns 0 when the name is not found.
        return r.getIdentifier(root_name, "style", RuntimeContext.getContext().getPackageName());
    }

    public static int getLayout(Resources r, String resname)
    {
        return r.getIdentifier(resname, "layout", RuntimeContext.getContext().getPackageName());
    }
}
