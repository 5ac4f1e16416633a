/*
 * Backs a list view of rules, showing one row per rule with its name and an enabled-state toggle,
 * or a single placeholder row with a "no rules" message when the list is empty. getCount, getItem,
 * getItemViewType and getView each branch on whether the list is empty, so the placeholder layout
 * and the rule layout are never mixed. When the user presses a row's toggle, the rule's state is
 * set and the rule is handed to the controller. The adapter keeps the caller's list reference
 * rather than a copy of its own.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.ui.controllers.impl.RulesController;

import java.util.List;

public class RulesListAdapter extends BaseAdapter implements Filterable
{
    // Member variables.
    private LayoutInflater m_inflater;
    private RulesController m_controller;

    /**
     * The rules shown; when this list is empty, every method switches to the single placeholder
     * row.
     */
    private List<IRule> m_items;



    /**
     * Initializes a new instance of this object.
     *
     * @param activity
     *            The activity providing the context.
     * @param rules
     *            The list of rules to initialize the adapter with.
     * @param controller
     *            The controller to be called when a rule is enabled/disabled.
     */
    public RulesListAdapter(Activity activity, List<IRule> rules, RulesController controller)
    {
        super();

        if (activity == null)
            throw new IllegalArgumentException("activity");

        if (rules == null)
            throw new IllegalArgumentException("items");

        if (controller == null)
            throw new IllegalArgumentException("controller");

        // The inflater comes from the activity's base context and serves getView for both row
        // layouts.
        m_inflater = LayoutInflater.from(activity.getBaseContext());

        m_items = rules;
        m_controller = controller;
    }

    /** The placeholder row of an empty list has no state button, so its view is never reused for a row with one. */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 1 is the placeholder and type 0 a rule row; with an empty list, getCount is 1, so
        // only position 0 asks and gets type 1.
        return m_items.size() == 0 ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount()
    {
        if (m_items.size() == 0)
        {
            // Return 1 because when there is no rules, the adapter displays a
            // message indicating there are no rules.
            return 1;
        }

        return m_items.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public IRule getItem(int position)
    {
        if (m_items.size() == 0)
        {
            // The placeholder row has no rule behind it, so position 0 of an empty list yields
            // null.
            return null;
        }

        return m_items.get(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids do not tell rules apart.
        return 0;
    }

    protected LayoutInflater getInflater()
    {
        return m_inflater;
    }

    /**
     * Callback for when an item is being re-used in the list.
     */
    @Override
    public synchronized View getView(final int position, View convertView, ViewGroup parent)
    {
        RulesListItemWidget widget;
        View view;
        if (m_items.size() == 0)
        {
            if (convertView == null)
            {
                view = getInflater().inflate(R.layout.rules_row_adapter_empty, null);

                TextView name = (TextView) view.findViewById(R.id.ruleName);

                // The empty layout is not searched for a toggle, so the placeholder widget is
                // built with a null state button and the id "-".
                widget = new RulesListItemWidget("-", name, null, position);

                view.setTag(widget);
            }
            else
            {
                view = convertView;
                widget = (RulesListItemWidget) view.getTag();
                widget.setId("-");
                widget.setPosition(position);
            }

            widget.getName().setText(R.string.noRules);
        }
        else
        {
            final IRule item = getItem(position);
            if (convertView == null)
            {
                view = getInflater().inflate(R.layout.rules_row_adapter, null);

                TextView name = (TextView) view.findViewById(R.id.ruleName);
                ToggleButton stateButton = (ToggleButton) view.findViewById(R.id.ruleState);

                widget = new RulesListItemWidget(item.getId(), name, stateButton, position);

                view.setTag(widget);
            }
            else
            {
                view = convertView;
                widget = (RulesListItemWidget) view.getTag();
                // A recycled view keeps its child widgets but must take the new rule's id and
                // position, or clicks would act on the old row.
                widget.setId(item.getId());
                widget.setPosition(position);
            }

            widget.getName().setText(item.getName());

            widget.getStateButton().setEnabled(item.canChange());
            // The listener is removed before setChecked so that showing this rule's state on a
            // recycled button does not fire the previous row's listener.
            widget.getStateButton().setOnCheckedChangeListener(null);
            widget.getStateButton().setChecked(item.isEnabled());
            widget.getStateButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                // The position is captured at bind time; rebinding the view replaces this
                // listener, so it always matches the row on screen.
                private int m_position = position;

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    try
                    {
                        // Only changes made by a user press reach the rule; checked-state changes
                        // from code are ignored here.
                        if (buttonView.isPressed())
                        {
                            final IRule item = getItem(m_position);
                            // setState throws IllegalAccessException for a read-only rule, in
                            // which case the controller is not called and the error is only
                            // logged.
                            item.setState(isChecked);
                            m_controller.onClicked(item);
                        }
                    }
                    catch (IllegalAccessException ex)
                    {
                        Log.e("Symphony", "RuleListAdapter::OnCheckChangedListener::onCheckChanged() - " + "Error Tried to change a Rule that was read-only!! --> " + ex);
                    }
                }
            });
        }

        return view;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Filterable#getFilter()
     */
    @Override
    public Filter getFilter()
    {
        // No filtering is offered; null is returned to callers asking for a filter.
        return null;
    }


}
