package com.fenberia.margin

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: the splash plays, then Welcome. Run alone, it is the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun splashThenWelcome() {
        compose.onNodeWithText("by jordan").assertExists()
        waitFor("Create my account")
        compose.onNodeWithText("I have a key").assertExists()
        val png = screenshot("start")
        println("Screenshot: ${png.absolutePath}")
        println("On screen:\n" + screenText().joinToString("\n") { "  $it" })
    }
}
