/*
 * Shows the string resources in pages one at a time in a single TextView, with step as the index
 * into pages. Next and Back move step and redraw it. At either end they call the host instead, so
 * the host decides which screen comes next. The host is bound in onAttach and must implement the
 * listener. step is a plain field that is never saved to a Bundle, so a newly created instance
 * starts on page 0 unless setLastStep is called on it.
 */
package rils.apps.touchportal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * Second setup step: a few pages of notes walked with Next and Back. Next on the last page and
 * Back on the first one leave the step.
 */
class GetStartedMessagesFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onNextOnFinishedMessages()
        fun onPreviousOnShowingMessages()
    }

    /**
     * The order here is the order shown. The array's size sets the last step, so adding a page
     * moves the point where Next hands over to the host.
     */
    private val pages = intArrayOf(
        R.string.GetStartedStep_messages_page_1,
        R.string.GetStartedStep_messages_page_2,
        R.string.GetStartedStep_messages_page_3
    )

    private var listener: OnFragmentInteractionListener? = null
    /**
     * Stays within 0..pages.size - 1, because Next and Back only move it while it is not at an
     * end.
     */
    private var step = 0
    /**
     * Null until onViewCreated. The safe call in showStep makes an earlier call a no-op.
     */
    private var messageText: TextView? = null

    /**
     * Opens the step on its last page, for coming back from a later step. Called before the
     * fragment is attached.
     */
    fun setLastStep() {
        // With three pages this sets step to 2, so the showStep in onViewCreated shows page 3 and
        // the first Back goes to page 2.
        step = pages.size - 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_get_started_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        messageText = view.findViewById(R.id.GetStarted_Messages_text)
        view.findViewById<Button>(R.id.Btn_GetStarted_Messages_next).setOnClickListener {
            // At step 2 of 0..2, Next does not advance but hands over to the host.
            if (step < pages.size - 1) {
                step++
                showStep()
            } else {
                listener?.onNextOnFinishedMessages()
            }
        }
        view.findViewById<Button>(R.id.Btn_GetStarted_Messages_back).setOnClickListener {
            if (step > 0) {
                step--
                showStep()
            } else {
                // Back on page 0 leaves the step rather than going below zero.
                listener?.onPreviousOnShowingMessages()
            }
        }
        // Draws the current step once the view exists, including a step set earlier by
        // setLastStep.
        showStep()
    }

    private fun showStep() {
        messageText?.setText(pages[step])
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
        fun newInstance(): GetStartedMessagesFragment {
            return GetStartedMessagesFragment()
        }
    }
}
