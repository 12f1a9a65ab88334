/*
 * Walks a view tree and wraps each Button's existing click listener. A click first reports the
 * view through IMQA.sendClickEvent, via this fragment's onClick, and then runs the original
 * listener. The existing listener is read by reflection from View's private listener fields.
 * Buttons with no listener are left alone, and button IDs are recorded so the same ID is not
 * wrapped twice.
 */
package app.ui.click

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import io.ralvotro.sdk.core.IMQA

class ClickListenerFragment : Fragment(), View.OnClickListener {
    // IDs of buttons whose click listener has already been wrapped
    private val boundButtonIds = mutableListOf<Int>()

    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    fun bindButtons(viewGroup: ViewGroup) {
        // Recurses into nested ViewGroups, so buttons at any depth are reached.
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)

            when (child) {
                is ViewGroup -> {
                    // Fragment containers are not descended into, so views of fragments hosted
                    // there are not bound by this pass.
                    if (child !is FragmentContainerView) {
                        bindButtons(child)
                    }
                }
                is Button -> {
                    // Reads the button's current click listener via reflection
                    val onClickListenerInstance: View.OnClickListener? = try {
                        // Any reflection failure, such as a missing field, is caught and treated
                        // as having no listener, so that button stays unwrapped.
                        val listenerInfoField = View::class.java.getDeclaredField("mListenerInfo")
                        listenerInfoField.isAccessible = true
                        val listenerInfo = listenerInfoField[child]

                        if (listenerInfo != null) {
                            val clickListenerField = listenerInfo.javaClass.getDeclaredField("mOnClickListener")
                            clickListenerField.isAccessible = true
                            clickListenerField[listenerInfo] as? View.OnClickListener
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    if (onClickListenerInstance != null) {
                        val buttonId = child.id
                        // Buttons sharing an ID, including several with View.NO_ID, are matched by
                        // this check, so only the first one met gets wrapped.
                        val alreadyBound = boundButtonIds.contains(buttonId)

                        if (!alreadyBound) {
                            boundButtonIds.add(child.id)
                            // After this call, the button's stored listener is the wrapper, and
                            // reflection would return it on a later pass. The ID check above is
                            // what stops it being wrapped again.
                            child.setOnClickListener {
                                onClick(child)
                                onClickListenerInstance.onClick(child)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onClick(view: View) {
        // It gets called when buttons are clicked.
        IMQA.sendClickEvent(view)
    }
}
