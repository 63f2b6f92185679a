/*
 * Shows the wizard's first screen and turns its two button presses into calls on the host
 * activity. onAttach binds the host as the listener and fails at once if the host does not
 * implement OnFragmentInteractionListener. onDetach drops the listener, so a click between detach
 * and attach reaches no one.
 */
package rils.apps.touchportal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

/**
 * First setup step: a welcome with Next and Cancel.
 */
class GetStartedIntroFragment : Fragment() {

    /**
     * The host activity implements this interface, and onAttach requires it.
     */
    interface OnFragmentInteractionListener {
        fun onNextOnIntro()
        fun onCancelOnIntro()
    }

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_get_started_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both buttons only forward to the listener. The fragment keeps no state of its own about
        // which one was pressed.
        view.findViewById<Button>(R.id.Btn_GetStarted_Intro_next).setOnClickListener { listener?.onNextOnIntro() }
        view.findViewById<Button>(R.id.Btn_GetStarted_Intro_cancel).setOnClickListener { listener?.onCancelOnIntro() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        /**
         * Takes no arguments, so a fragment rebuilt by the system has nothing to restore from a
         * Bundle.
         */
        fun newInstance(): GetStartedIntroFragment {
            return GetStartedIntroFragment()
        }
    }
}
