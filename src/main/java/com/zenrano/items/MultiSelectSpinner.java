/*
 * Turns a spinner into a multi-select control: its only adapter row shows the chosen labels joined
 * by ", ", and a tap opens a multi-choice dialog instead of the usual dropdown. Labels live in
 * items and check states in the parallel selected array. savedSelected holds a copy taken when the
 * dialog opens, and Cancel copies it back. A setItems overload must run before the dialog or any
 * getter is used, since these arrays start null. With a MultiSelectListener the dialog's button
 * handlers are replaced after show, so the listener receives the dialog and decides when it
 * closes. Without a listener, the builder's handlers refresh the summary row.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenrano.entity.Entity;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;

public class MultiSelectSpinner extends AppCompatSpinner implements  DialogInterface.OnMultiChoiceClickListener
{
    public interface MultiSelectListener
    {
        void onConfirm(String item, ArrayList<String> items, ArrayList<Integer> selectedIndicies, AlertDialog dialog);
        void onCancel();
    }
    public interface OnMultiSelectionDialogListener
    {
        void onDataChanged();
    }
    public String title;


    public AlertDialog.Builder dialogBuilder;
    public Button negativeButton;
    private Context context;
    private MultiSelectListener listener;
    private OnMultiSelectionDialogListener dialogListener;
    String[] items = null;
    boolean[] selected = null;
    boolean[] savedSelected = null;
    ArrayList<Entity> entities = new ArrayList<Entity>();
    ArrayList<Entity> selectedEntities = new ArrayList<Entity>();
    ArrayAdapter<String> adapter;

    public MultiSelectSpinner(Context context, MultiSelectListener listener)
    {
        super(context);
        this.context = context;
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        this.listener = listener;
        super.setAdapter(adapter);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        // A spinner created from a layout has no listener, so the builder's default button
        // handlers apply.
        super.setAdapter(adapter);
    }

    public void setOnMultiSelectionDialogListener(OnMultiSelectionDialogListener dialogListener) { this.dialogListener = dialogListener; }

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return this.title; }

    /**
     * Called by the dialog for each check change. It stores the new state and keeps the spinner on
     * its single row. setItems must have run and which must be below the item count, or
     * IllegalArgumentException is thrown.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        if (selected != null && which < selected.length)
        {
            selected[which] = isChecked;
            setSelection(0);
        }
        else
        {
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");
        }
    }

    /**
     * Marks one index as chosen and rebuilds the summary row. There is no bounds check, so
     * position must be a valid index into items.
     */
    public void selectItem(Integer position)
    {
        selected[position] =  true;
        adapter.clear();
        adapter.add(getSelectedText());
        this.setSelection(0);
    }

    @Override
    public boolean performClick()
    {
        // super.performClick is never called and true is returned, so the spinner's own popup
        // never opens.
        dialogBuilder = new AlertDialog.Builder (getContext());
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setPadding(AppUtils.dpToPx(26,context), 24,AppUtils.dpToPx(26,context), 24);
        dialogBuilder.setCustomTitle(titleView);
        // Takes a snapshot of the state at opening so Cancel can restore it.
        System.arraycopy(selected, 0, savedSelected, 0, selected.length);
        // The dialog uses selected for its initial checks and reports each tap to onClick.
        dialogBuilder.setMultiChoiceItems(items, selected, this);
        dialogBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //Check if at least one item is selected
                if(getSelectedIndicies().size() > 0)
                {
                    // An empty confirmation leaves the snapshot as it was. If a and b were checked
                    // on opening and both were unchecked before OK, savedSelected still holds a
                    // and b while the summary becomes empty.
                    System.arraycopy(selected, 0, savedSelected, 0, selected.length);
                }

                if(listener==null)
                {
                    dialog.dismiss();
                }
                // This runs only without a listener, because the listener case replaces this
                // handler. It rewrites the summary row and notifies onDataChanged.
                adapter.clear();
                adapter.add(getSelectedText());
                if(dialogListener!=null)
                {
                    dialogListener.onDataChanged();
                }
            }
        });

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Restores the check states from when the dialog opened.
                System.arraycopy(savedSelected, 0, selected, 0, savedSelected.length);
                if(listener!=null)
                {
                    listener.onCancel();
                }
                else
                {
                    dialog.dismiss();
                }
            }
        });
        final AlertDialog dialog = dialogBuilder.create();
        // The dialog can then close only through its buttons.
        dialog.setCancelable(false);
        dialog.show();
        // AlertDialog creates its buttons during show(), so they can only be fetched after it.
        negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if(listener!=null)
        {
            // Setting handlers directly on the buttons replaces the dialog's own and skips its
            // automatic dismissal. OK therefore leaves the dialog open and passes it to onConfirm,
            // and the summary row is not refreshed here.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(getSelectedIndicies().size() > 0)
                    {
                        System.arraycopy(selected, 0, savedSelected, 0, selected.length);
                    }
                    listener.onConfirm(getSelectedText(), getSelectedStrings(), getSelectedIndicies(), dialog);
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    System.arraycopy(savedSelected, 0, selected, 0, savedSelected.length);
                    dialog.dismiss();
                    if(listener!=null)
                    {
                        listener.onCancel();
                    }
                    else
                    {
                        dialog.dismiss();
                    }
                }
            });

        }

        // From API 23, visible checked rows refresh their drawable state while the list scrolls
        // and whenever the scroll state changes.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M)
        {
            dialog.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    //Refresh the drawable state of the visible items
                    final int size = view.getChildCount();

                    for(int i=0 ; i < size ; i++) {
                        if (view.getChildAt(i) instanceof android.widget.CheckedTextView) {
                            ((CheckedTextView)view.getChildAt(i)).refreshDrawableState();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
                    //Refresh the drawable state of the visible items
                    final int size = view.getChildCount();

                    for(int i=0 ; i < size ; i++) {
                        if (view.getChildAt(i) instanceof android.widget.CheckedTextView) {
                            ((CheckedTextView)view.getChildAt(i)).refreshDrawableState();
                        }
                    }
                }
            });
        }
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        throw new RuntimeException("setAdapter is not supported by MultiSelectSpinner.");
    }

    public void setItems(String[] items)
    {
        this.items = items;
        // The new arrays leave every item unchecked.
        selected = new boolean[items.length];
        savedSelected = new boolean[items.length];
    }

    /**
     * entities and selectedEntities are reset on each call. The index lookup in
     * getmSelectedEntitiesList therefore matches the latest items.
     */
    public void setItems(ArrayList<Entity> items)
    {
        this.entities.clear();
        this.selectedEntities.clear();
        this.items = new String[items.size()];
        for (int i = 0; i < items.size(); i++)
        {
            Entity entity = items.get(i);
            // Each entity's value becomes its label, and label index i always matches entities
            // index i.
            this.items[i] = entity.getValue();
            this.entities.add(entity);
        }
        selected = new boolean[this.items.length];
        savedSelected = new boolean[this.items.length];
        for (int i = 0; i < this.items.length; i++)
        {
            // Check states start from each entity's getSelected, and selected entities also go
            // into selectedEntities. savedSelected stays all false until the dialog opens.
            if(items.get(i).getSelected())
            {
                this.selected[i] = true;
                this.selectedEntities.add(this.entities.get(i));
            }
            else
            {
                this.selected[i] = false;
            }
        }
    }

    /**
     * Sets the items as above and shows the selected text at the given spinner position.
     */
    public void setItems(ArrayList<Entity> items, int position)
    {
        setItems(items);
        // Replaces the summary with the newly loaded selection before the given row is selected.
        adapter.clear();
        adapter.add(getSelectedText());
        setSelection(position);
    }

    public void setSelection(int[] selection)
    {
        // Adds checks without clearing others or refreshing the summary. An out-of-range index
        // throws, leaving earlier indices already set. Calls such as setSelection(0) elsewhere go
        // to the Spinner's int overload, not here.
        for (int sel : selection)
        {
            if (sel < 0 || sel >= selected.length)
            {
                throw new IllegalArgumentException("Index " + sel + " is out of bounds.");
            }
            else
            {
                selected[sel] = true;
            }
        }
    }

    public  ArrayList<String> getSelectedStrings()
    {
        ArrayList<String> selection = new ArrayList<String>();
        for (int i = 0; i < items.length; ++i)
        {
            if (selected[i])
            {
                selection.add(items[i]);
            }
        }
        return selection;
    }

    public ArrayList<Integer> getSelectedIndicies()
    {
        ArrayList<Integer> selection = new ArrayList<Integer>();
        for (int i = 0; i < items.length; ++i)
        {
            if (selected[i])
            {
                selection.add(i);
            }
        }
        return selection;
    }

    public String getSelectedText()
    {
        // Joins checked labels with ", " in item order. Labels A, B and C with A and C checked
        // give "A, C", and no checks give an empty string.
        StringBuilder sb = new StringBuilder();
        boolean appendedAny = false;
        for (int i = 0; i < items.length; ++i)
        {
            if (selected[i])
            {
                if (appendedAny)
                {
                    sb.append(", ");
                }
                appendedAny = true;
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
    public ArrayList<Entity> getmSelectedEntitiesList()
    {
        ArrayList<Entity> entities = new ArrayList<>();
        // Maps selected indices to entities by position, so entities must come from
        // setItems(ArrayList<Entity>) with the same item count. After the String[] overload the
        // indices may not fit.
        for (Integer i: getSelectedIndicies()) {
            entities.add(this.entities.get(i));
        }
        return entities;
    }
}
