/*
 * Runs a card-renewal screen as a series of numbered nested step fragments that are swapped into
 * one container: step 1 or 2 on entry, step 4 to show a result code, and step 5 after success. The
 * Ravkav, USB NFC and POS reader wrappers are built in onCreate and tied to this fragment's
 * lifecycle. Each sends progress to onWriteProgress and result codes to showResult, and the Ravkav
 * and USB NFC wrappers also report readiness, which moves the screen to step 2. renewalFragment
 * always holds the step that was committed last, and every step replaces it under the same tag.
 */
package co.evmetec.sdk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.RavKavLoader;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperAbs;
import co.evmetec.sdk.blueposwrapper.BluePOSWrapperBuilder;
import co.evmetec.sdk.blueposwrapper.CodeListener;
import co.evmetec.sdk.blueposwrapper.ProgressListener;
import co.evmetec.sdk.hravkav.HOUSBNFCWrapper;
import co.evmetec.sdk.hravkav.RavkavWrapper;
import co.evmetec.sdk.ui.hoponui.SoundLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CardRenewalFragment extends Fragment {

	private static final String TAG = "CardRenewal";
	/**
	 * Every step fragment is placed in R.id.ravkav_interaction_content under this single tag.
	 */
	private static final String TAG_WRITE = "cardWriteFragmentWriting";

	private RavkavWrapper ravkavWrapper;
	private HOUSBNFCWrapper nfcWrapper;
	private BluePOSWrapperAbs posWrapper;

	/**
	 * The step on screen, which the progress and success callbacks act on. It is null before the
	 * first step is committed and after onDestroy.
	 */
	private CardRenewalNestedFragment renewalFragment;

	/**
	 * Either player stays null if loading fails, so every use checks for null first.
	 */
	private MediaPlayer confirmPlayer;
	private MediaPlayer errorPlayer;

	static class ProgressHolder {
		public ProgressHolder(View root) {
			View progressPanel = root.findViewById(R.id.progress);
		}
	}

	public static CardRenewalFragment newInstance() {
		// The arguments bundle is empty, and this fragment reads no arguments.
		Bundle args = new Bundle();
		CardRenewalFragment fragment = new CardRenewalFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A sound that fails to load is only printed, and the screen works without it.
		try {
			confirmPlayer = SoundLoader.load(getResources(), R.raw.rk_confirm);
			errorPlayer = SoundLoader.load(getResources(), R.raw.rk_error_bip);
		} catch (IOException | Resources.NotFoundException e) {
			e.printStackTrace();
		}

		// The wrappers are built before any view exists, so the fragment must already be attached
		// for getActivity() and getContext(). Each one registers itself as a lifecycle observer
		// and then follows this fragment's lifecycle events.
		setupRavkavWrapper();
		setupPosWrapper();
		setupNfcWrapper();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.rk_card_renewal_container, container, false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		ProgressHolder viewHolder = new ProgressHolder(root);
		if (getActivity()!=null) {
			getActivity().setTitle(R.string.rk_card_renewal_title);
		}
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (confirmPlayer != null) {
			confirmPlayer.release();
			confirmPlayer = null;
		}
		if (errorPlayer != null) {
			errorPlayer.release();
			errorPlayer = null;
		}
		renewalFragment = null;
		posWrapper = null;
		ravkavWrapper = null;
		nfcWrapper = null;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On a Topwise device the screen starts directly at step 2. Otherwise it starts at step 1
		// and waits for a readiness callback to move on.
		if (BluePOSWrapperAbs.isTopwiseDevice()) {
			showSecondStep();
		}
		else
			showFirstStep();
		// In debug mode a result screen appears 2 seconds later without any card write.
		boolean debugEnabled = RavKavLoader.getInstance().isDebugEnabled();
		if (debugEnabled) {
			scheduleDelayedStart();
		}
	}

	private void setupPosWrapper() {
		// All three wrappers use the same reader tag from the repository.
		String operatorId = HORavKavSdk.getInstance().getRepository().getReaderTag();
		posWrapper = new BluePOSWrapperBuilder()
				.setEnabled(true)
				.setWriteFirst(true)
				.setTag(operatorId)
				.build(getContext());
		// POS write results and card progress reach the same handlers that the other two readers
		// use.
		posWrapper.setWriteResultListener((CodeListener) this::showResult);
		posWrapper.setCardListener((ProgressListener) this::onWriteProgress);
		getLifecycle().addObserver(posWrapper);
	}

	private void setupRavkavWrapper() {
		ravkavWrapper = new RavkavWrapper(getActivity(),2, HORavKavSdk.getInstance().getRepository().getReaderTag());
		ravkavWrapper.setErrorListener((RavkavWrapper.ErrorListener) this::showResult);
		ravkavWrapper.setProgressListener((RavkavWrapper.ProgressListener) this::onWriteProgress);
		ravkavWrapper.setWriteStateListener((RavkavWrapper.WriteStateListener) this::onReadyChanged);
		getLifecycle().addObserver(ravkavWrapper);
	}

	private void setupNfcWrapper() {
		nfcWrapper =
				new HOUSBNFCWrapper(getContext(),2, HORavKavSdk.getInstance().getRepository().getReaderTag());
		nfcWrapper.setErrorListener((HOUSBNFCWrapper.ErrorListener) this::showResult);
		nfcWrapper.setProgressListener((HOUSBNFCWrapper.ProgressListener) this::onWriteProgress);
		nfcWrapper.setWriteStateListener((HOUSBNFCWrapper.WriteStateListener) this::onWriteStatusChanged);
		getLifecycle().addObserver(nfcWrapper);
	}

	private void onReadyChanged(boolean ready) {
		if (ready) showSecondStep();
	}

	private void scheduleDelayedStart() {
		// If the view is already gone, the delayed result is never scheduled.
		if (getView() != null) {
			View view = getView();
			view.postDelayed(this::showStoredResult, 2000);
		}
	}

	private void finishWithSuccess() {
		// Step 5 replaces the current nested fragment only after that fragment's animateIn
		// finishes. This relies on an earlier step having set renewalFragment, whose pending
		// commit runs first so that it has its view.
		getChildFragmentManager().executePendingTransactions();
		renewalFragment.animateIn(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// commitAllowingStateLoss lets step 5 commit even if the state was saved while the
				// animation ran.
				renewalFragment = CardRenewalNestedFragment.newInstance(5);
				getChildFragmentManager().beginTransaction()
						.replace(R.id.ravkav_interaction_content, renewalFragment, TAG_WRITE)
						.commitAllowingStateLoss();
			}
		});
	}

	private void showFirstStep() {
		renewalFragment = CardRenewalNestedFragment.newInstance(1);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.ravkav_interaction_content, renewalFragment, TAG_WRITE)
				.commitAllowingStateLoss();
	}

	private void showSecondStep() {
		// This runs from onViewCreated on Topwise devices and from either readiness callback. Each
		// call commits a fresh step 2 in place of whatever is shown.
		renewalFragment = CardRenewalNestedFragment.newInstance(2);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.ravkav_interaction_content, renewalFragment, TAG_WRITE)
				.commitAllowingStateLoss();
	}

	// In debug mode, shows the result for the code held by the loader
	private void showStoredResult() {
		showResultFragment(RavKavLoader.getInstance().retryLimit);
	}

	private void onWriteProgress(float progress) {
		// Progress is only animated when a step is shown. The listener adds nothing beyond the
		// default end handling.
		Log.v(TAG, String.format("onWriteProgress %f", progress));
		if (renewalFragment != null) {
			renewalFragment.animateProgressScale(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			}, progress);
		}
	}

	private void onWriteStatusChanged(boolean ready) {
		if (ready) showSecondStep();
	}

	private void showResultFragment(int code) {
		List<Integer> errorsCodeList = new ArrayList<>();
		errorsCodeList.add(10);
		errorsCodeList.add(-3);
		errorsCodeList.add(12);
		errorsCodeList.add(3);
		errorsCodeList.add(0);
		errorsCodeList.add(99);
		errorsCodeList.contains(code);
		// Step 4 carries the code so that the nested fragment can show the matching result. For
		// example, code 12 commits step 4 with 12.
		renewalFragment = CardRenewalNestedFragment.newInstanceWithResult(4, code);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.ravkav_interaction_content, renewalFragment, TAG_WRITE)
				.commitAllowingStateLoss();
	}

	private void showResult(int code) {
		Log.i(TAG, "showResult:code: " + code);
		// 9000 and 9001 are the success codes
		if (code == 9000 || code == 9001) {
			if (confirmPlayer != null) {
				confirmPlayer.start();
			}
			finishWithSuccess();
		}
		else {
			Log.e(TAG, "");
			if (errorPlayer != null) errorPlayer.start();
			showResultFragment(code);
		}

	}

}
