package com.ixnerel.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Evaluation;
import com.ixnerel.database.models.Event;

/**
 * Shows one evaluation event; setEvent must be called before the dialog is created, or event is
 * null.
 */
public class EvaluationDialogFragment extends DialogFragment {

	private Event event;
	private Store store;
	private Evaluation evaluation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The event is not saved with the state, so this instance, event and all, is kept when the
		// activity is recreated after a configuration change such as rotation.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// The old window goes with the old activity; its dismissal must not dismiss the kept
		// fragment as well.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		@SuppressLint("InflateParams")
		View prompt_view = inflater.inflate(R.layout.evaluation_dialog, null);
		
		store = new Store(getActivity());
		// The evaluation may be null; color and type are then left as in the layout.
		evaluation = store.get_evaluation(event.evaluation_id);
		
		TextView evaluationText = ((TextView) prompt_view.findViewById(R.id.evaluationText));
		TextView evaluationType = ((TextView) prompt_view.findViewById(R.id.evaluationType));
		ImageView evaluationImage = ((ImageView) prompt_view.findViewById(R.id.evaluationImage));
	  
		// Set color	    
		if(evaluation != null){
			// The evaluation's color is a color resource name; with no such name the id is 0 and
			// the NotFoundException is ignored, leaving the default background.
			int resID = getActivity().getResources().getIdentifier(evaluation.color, "color", getActivity().getPackageName());
			try{
				evaluationImage.setBackgroundColor(getActivity().getResources().getColor(resID));
			}catch(Resources.NotFoundException e){ }
		}

		evaluationText.setText(event.message);
	  
		builder.setView(prompt_view);
		
		if(evaluation != null){
			evaluationType.setText(evaluation.name);
		}

		builder.setNegativeButton(R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			}
		);
		
		//set seen as true, so this doesn't pop up twice.
		event.seen = true;
		store.persist(event);
	  
		return builder.create();
	}
	
	public void setEvent(Event event){
		this.event = event;
	}
	
}
