package br.com.evsavo.ninaplayer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Reads and clicks the composed screen of an activity through its semantics tree, laid out as a
 * drawn frame would lay it out.
 */
class ComposeProbe(private val activity: Activity) {
    private fun root(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        ShadowLooper.idleMainLooper()
        val owner = requireNotNull(root(activity.window.decorView)) { "nothing composed" }.apply { measureAndLayoutForTest() }.semanticsOwner
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        walk(owner.unmergedRootSemanticsNode)
        return all
    }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    fun node(tag: String): SemanticsNode =
        nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: error("no node tagged $tag in ${texts()}")

    fun click(tag: String) {
        requireNotNull(node(tag).config.getOrNull(SemanticsActions.OnClick)?.action) { "$tag is not clickable" }()
        ShadowLooper.idleMainLooper()
    }

    /** Clicks the innermost clickable element that shows [text], as the user's finger would. */
    fun clickText(text: String) {
        val target = nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.holds(text) }
        requireNotNull(target.config[SemanticsActions.OnClick].action)()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** Whether this node or one inside it shows [text], as its text or its description. */
fun SemanticsNode.holds(text: String): Boolean =
    config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } ||
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text in it } || children.any { it.holds(text) }
