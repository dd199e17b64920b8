package com.mivorio.dev711371.app835458;

import android.os.AsyncTask;

/**
 * A background load of one result for a screen (track tags, stream statistics); the screen keeps
 * the running one to cancel it.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
