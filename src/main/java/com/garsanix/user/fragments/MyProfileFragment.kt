/*
 * Shows the logged-in user's profile and requires a verification step before opening
 * EditProfileFragment. When the view is created, the views are filled from the locally stored
 * user. If the fragment is visible, the profile is then fetched from the server, the email, phone
 * and image views are updated, and the email and currency symbol are written back to the stored
 * user. The edit button leads to an OTP method picker, a fingerprint dialog or a
 * VerificationDialog, chosen by social sign-up and fingerprint availability. A successful OTP
 * check comes back through onActivityResult. Event bus registration lasts from onCreateView to
 * onDestroyView, and bus messages re-render the views.
 */
package com.garsanix.user.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView
import com.garsanix.user.GarsanixApplication
import com.garsanix.user.R
import com.garsanix.user.activities.OTPEmailTextVerificationActivity
import com.garsanix.user.customDialogs.OTPSelectorDialog
import com.garsanix.user.customDialogs.VerificationDialog
import com.garsanix.user.models.GetProfileModel
import com.garsanix.user.retrofit.APIServices
import com.garsanix.user.utils.Connectivity
import com.garsanix.user.utils.Events
import com.garsanix.user.utils.FingerprintDialog
import com.garsanix.user.utils.GlobalBus
import com.garsanix.user.utils.GarsanixUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

class MyProfileFragment : Fragment() {

	private lateinit var sharedPreferences: SharedPreferences

	/**
	 * Request code sent with startActivityForResult and matched again in onActivityResult, so both
	 * places must read this same field.
	 */
	private var successOTPVerification = 130


	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// The unregister in onDestroyView balances this, so bus events only arrive while a view
		// exists; message depends on that because initViews calls requireView.
		GlobalBus.getBus().register(this)
		return inflater.inflate(R.layout.fragment_my_profile, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
		toolbar.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.color_edf3d2))

		requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
			GarsanixUtils.getString(
				requireActivity(),
				getString(R.string.my_profile)
			)
		// Must be assigned before getProfileWS runs, since its success path passes these
		// preferences to loginUser.
		sharedPreferences = requireActivity().getSharedPreferences("pref_user", Context.MODE_PRIVATE)

		initViews()

		setViews()

		// When the hint is false, no request is made and the screen shows only the cached user
		// data.
		if (userVisibleHint)
			getProfileWS()

		requireView().findViewById<AppCompatButton>(R.id.btn_edit_profile).setOnClickListener {

			// social sign-up users pick a verification method before editing
			if (GarsanixApplication.getLoggedInUser(GarsanixApplication.pref).social_signup == 1) {
				val dataModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
				// Fingerprint counts as available only with detected hardware and at least one
				// enrolled fingerprint. It is offered only if the user's setting also equals the
				// localized yes string.
				val isFingerPrintAvailable = FingerprintManagerCompat.from(requireContext())
					.isHardwareDetected && FingerprintManagerCompat.from(requireContext())
					.hasEnrolledFingerprints()

				// Passing true with the verify-process title offers fingerprint as a choice;
				// otherwise the dialog gets the send-code title and false.
				val selectSendViaDialog =
					if (isFingerPrintAvailable && dataModel.usersetting.fingerprint_facial_setting == getString(
							R.string.yes
						)
					)
						OTPSelectorDialog(
							requireActivity(), requireContext(),
							GarsanixUtils.getString(
								requireActivity(),
								getString(R.string.please_select_a_process_to_verify)
							),
							true
						)
					else
						OTPSelectorDialog(
							requireActivity(), requireContext(),
							GarsanixUtils.getString(
								requireActivity(),
								getString(R.string.send_ver_code_to)
							),
							false
						)

				selectSendViaDialog.showDialog()
				selectSendViaDialog.setOnItemClick(object : OTPSelectorDialog.OnItemClick {
					override fun onItemClick(string: String) {
						// The selected text is compared with localized strings. Any choice other
						// than Fingerprint opens OTP verification: Text_Message maps to "phone"
						// and every other choice to "email".
						if (string == getString(R.string.Fingerprint)) {
							showFingerprintAuth()

						} else {
							val intent =
								Intent(
									requireContext(),
									OTPEmailTextVerificationActivity::class.java
								)
							intent.putExtra("activity", "edit_profile")
							intent.putExtra(
								"otp_type",
								if (string == getString(R.string.Text_Message)) "phone" else "email"
							)
							// Started from the fragment, so the result is delivered to this
							// fragment's onActivityResult.
							startActivityForResult(intent, successOTPVerification)
						}
					}
				})

			} else {
				val dataModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
				val isFingerPrintAvailable = FingerprintManagerCompat.from(requireContext())
					.isHardwareDetected && FingerprintManagerCompat.from(requireContext())
					.hasEnrolledFingerprints()

				// Users without social sign-up use fingerprint when it is available and enabled;
				// otherwise they go straight to VerificationDialog.
				if (isFingerPrintAvailable && dataModel.usersetting.fingerprint_facial_setting == getString(
						R.string.yes
					)
				) {
					val fingerprintDialog = FingerprintDialog.newInstance(
						GarsanixUtils.getString(
							requireActivity(),
							getString(R.string.unlock_garsanix)
						),
						GarsanixUtils.getString(
							requireActivity(),
							getString(R.string.confirm_your_fingerprint)
						),
						object : FingerprintDialog.OnDialogClickListener {
							override fun onAuthenticated() {
								val fragment: Fragment = EditProfileFragment()
								val transaction = activity?.supportFragmentManager?.beginTransaction()
								// Adding to the back stack lets back navigation return to this
								// profile screen after frameContainer's content is replaced.
								transaction?.addToBackStack(null)
								(transaction?.replace(R.id.frameContainer, fragment))?.commit()
							}

							override fun onCancel() {
								// Cancelling the fingerprint prompt falls back to
								// VerificationDialog, which gets fresh EditProfileFragment and
								// MyProfileFragment instances.
								VerificationDialog(
									requireActivity(), requireActivity(),
									EditProfileFragment(), MyProfileFragment()
								).showDialog()
							}

							override fun onError() {
							}
						})
					fingerprintDialog!!.show(
						requireActivity().supportFragmentManager,
						FingerprintDialog.FRAGMENT_TAG
					)

				} else {
					val verificationDialog =
						VerificationDialog(
							requireActivity(), requireActivity(),
							EditProfileFragment(), MyProfileFragment()
						)
					verificationDialog.showDialog()
				}
			}
		}
	}


	private fun initViews() {

		val loggedInUser = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)

		requireView().findViewById<SimpleDraweeView>(R.id.sdv_image)
			.setImageURI(loggedInUser.profile_image)

		requireView().findViewById<AppCompatTextView>(R.id.tv_user_name).text =
			getString(R.string.fullname, loggedInUser.first_name, loggedInUser.last_name)
		requireView().findViewById<AppCompatTextView>(R.id.tv_email_id).text = loggedInUser.email

		// A code without the plus string, for example "91", is formatted through plus_. A code
		// such as "+91" is used unchanged and then combined with the phone through the fullname
		// format.
		val countryCode = if (!loggedInUser.country_code.contains(getString(R.string.plus)))
			getString(R.string.plus_, loggedInUser.country_code)
		else
			loggedInUser.country_code

		requireView().findViewById<AppCompatTextView>(R.id.tv_phone).text =
			getString(R.string.fullname, countryCode, loggedInUser.phone)
	}

	/**
	 * Applies localized labels through GarsanixUtils.getString. message calls this again when the
	 * language changes.
	 */
	private fun setViews() {
		requireView().findViewById<AppCompatButton>(R.id.btn_edit_profile).text =
			GarsanixUtils.getString(
				requireActivity(),
				getString(R.string.edit_profile)
			)

		requireView().findViewById<AppCompatTextView>(R.id.toolbar_title).text =
			GarsanixUtils.getString(
				requireActivity(),
				getString(R.string.my_profile)
			)
	}

	private fun getProfileWS() {
		if (Connectivity.isConnected(activity)) {
			getProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe({
					// The response can arrive after the fragment is detached; returning early
					// keeps requireView and requireActivity from throwing.
					if (!isAdded)
						return@subscribe
					it.let {
						if (it != null) {
							if (it.status == 200) {
								requireView().findViewById<AppCompatTextView>(R.id.tv_email_id).text =
									it.data.email
								requireView().findViewById<AppCompatTextView>(R.id.tv_phone).text =
									it.data.country_code + it.data.phone

								requireView().findViewById<SimpleDraweeView>(R.id.sdv_image)
									.setImageURI(it.data.profile_image)

								// Only email and currency symbol are copied from the server
								// response into the stored user before loginUser saves it.
								val dataModel = GarsanixApplication.getLoggedInUser(GarsanixApplication.pref)
								dataModel.email = it.data.email
								dataModel.currency_symbol = it.data.currency_symbol
								GarsanixApplication.loginUser(
									dataModel,
									sharedPreferences, true
								)

							} else {
								// A non-200 status dismisses any progress dialog and shows the
								// server's message instead of updating views.
								GarsanixUtils.dismissProgressDialog()
								GarsanixUtils.showSnackBar(it.message, activity)
							}
						}
					}
				}, {
					// The same detached-fragment guard applies to failures, which are logged and
					// shown as a generic error.
					if (!isAdded)
						return@subscribe
					Log.e("error", it.toString())
					GarsanixUtils.showSnackBar(
						GarsanixUtils.getString(
							requireActivity(),
							getString(R.string.something_went_wrong)
						), activity
					)
				})
		} else
			GarsanixUtils.showSnackBar(
				GarsanixUtils.getString(
					requireActivity(),
					getString(R.string.err_network_response)
				), activity
			)
	}

	private fun getProfile(): Observable<GetProfileModel> {
		return APIServices().apiInterface.getProfile()
	}


	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// A cancelled or failed OTP activity does not return RESULT_OK, so the user stays on the
		// profile screen.
		if (requestCode == successOTPVerification && resultCode == Activity.RESULT_OK) {
			val fragment: Fragment = EditProfileFragment()
			val transaction = activity?.supportFragmentManager?.beginTransaction()
			transaction?.addToBackStack(null)
			(transaction?.replace(R.id.frameContainer, fragment))?.commit()
		}
	}

	/**
	 * Every message re-reads the stored user into the views. Only the refresh_language message
	 * also re-applies the localized labels.
	 */
	@Subscribe
	fun message(activityFragmentMessage: Events.FragmentActivityMessage) {
		Log.e("activityFragmentMessage", activityFragmentMessage.message)
		initViews()

		if (activityFragmentMessage.message == getString(R.string.refresh_language))
			setViews()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		GlobalBus.getBus().unregister(this)
	}

	/**
	 * Fingerprint path chosen from the OTP picker. Cancel and error do nothing here, whereas the
	 * non-social path opens VerificationDialog on cancel.
	 */
	fun showFingerprintAuth() {
		val fingerprintDialog = FingerprintDialog.newInstance(
			GarsanixUtils.getString(requireActivity(), getString(R.string.unlock_garsanix)),
			GarsanixUtils.getString(
				requireActivity(),
				getString(R.string.confirm_your_fingerprint)
			),
			object : FingerprintDialog.OnDialogClickListener {
				override fun onAuthenticated() {
					val fragment: Fragment = EditProfileFragment()
					val transaction = activity?.supportFragmentManager?.beginTransaction()
					transaction?.addToBackStack(null)
					(transaction?.replace(R.id.frameContainer, fragment))?.commit()

				}

				override fun onCancel() {
				}

				override fun onError() {
				}
			})
		// The non-null assertion throws if newInstance returns null.
		fingerprintDialog!!.show(requireActivity().supportFragmentManager, FingerprintDialog.FRAGMENT_TAG)
	}
}
