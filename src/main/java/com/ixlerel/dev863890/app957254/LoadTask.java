package com.ixlerel.dev863890.app957254;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: execute(...) runs the lookup on a background thread and hands
 * its result to the listener on the main thread. A task cancelled with cancel(true) reports
 * nothing, neither a result nor an error.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
