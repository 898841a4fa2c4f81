/*
 * WorkManager worker that turns the integer action in its input data into one sync task, calls
 * release on it on the worker's thread, and maps the outcome to a work result. Only the upload and
 * refresh tasks receive the two delete flags from the input. The worker is itself the tasks'
 * StatusListener: cancellation follows isStopped, progress messages are dropped, and result
 * messages become toasts.
 */
package com.brivono.sysmobile.view.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.cache.store.Releasable;
import app.cache.store.StatusListener;
import app.sync.ClientsDownloadTask;
import app.sync.FullSyncTask;
import app.sync.ProductsDownloadTask;
import app.sync.RefreshTask;
import app.sync.SendRecordsTask;
import app.sync.UploadRecordsTask;
import app.util.ContextUtils;

/**
 * Sincronização com o servidor em segundo plano; a ação vem em "acao_intent_service".
 */
public class TrabalhoSincronizacao extends Worker implements StatusListener {

    public TrabalhoSincronizacao(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data entrada = getInputData();
        boolean deletarDados = entrada.getBoolean("deletar_dados_intent_service", false);
        boolean deletarPedidos = entrada.getBoolean("deletar_pedidos_intent_service", false);
        Releasable tarefa;

        // A missing action reads as 0 and, like any unknown code, fails the work without creating
        // a task.
        switch (entrada.getInt("acao_intent_service", 0)) {
            case 654: tarefa = new UploadRecordsTask(this, context, deletarDados, deletarPedidos); break;
            case 123: tarefa = new RefreshTask(this, context, deletarDados, deletarPedidos); break;
            case 789: tarefa = new ClientsDownloadTask(this, context); break;
            case 656: tarefa = new SendRecordsTask(this, context); break;
            case 987: tarefa = new ProductsDownloadTask(this, context); break;
            case 456: tarefa = new FullSyncTask(this, context); break;
            default: return Result.failure();
        }

        // An exception from release becomes a toast of its message and a failure; returning
        // normally is success.
        try {
            tarefa.release();
        } catch (Exception e) {
            notifyResult(e.getMessage());
            return Result.failure();
        }

        return Result.success();
    }

    @Override
    public boolean isCancelled() {
        // Tasks polling this see true once WorkManager has stopped the worker.
        return isStopped();
    }

    // the steps of the work: the screens show a progress bar while it runs
    @Override
    public void notifyProgress(String message) {
    }

    // the work's final message
    @Override
    public void notifyResult(String message) {
        // showToast posts to the main looper, so calling it from the worker thread works.
        ContextUtils.showToast(getApplicationContext(), message);
    }
}
