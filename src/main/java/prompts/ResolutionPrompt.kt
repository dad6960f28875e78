/*
 * Carries an Activity together with a CallResult, both fixed at construction.
 */
package prompts

import android.app.Activity
import callresults.CallResult

class ResolutionPrompt(val activity: Activity, val result: CallResult)
