/*
 * Wraps an observation repository with error-reporting lookups, inserts and updates, and sends
 * pending observations to a remote sales client. Failures in these calls go to reportError with a
 * message and yield null, false or nothing instead of an exception. sendPending loads pending
 * observations, sends each one, then marks each expired through updateObservation or clears the
 * whole store, and always drops the connection session at the end.
 */
package app.orders;

import android.annotation.SuppressLint;
import android.content.Context;

import app.sales.ColaboradorException;
import app.sales.DatabaseConnection;
import app.sales.SalesClient;
import app.data.dao.AppPreferences;
import app.data.dao.ObservationDao;
import app.cache.store.Repository;

import app.exception.SyncException;
import app.model.Observation;

import java.text.SimpleDateFormat;
import java.util.List;

public final class ObservationService extends DataSync {
  /**
   * sendPending casts this to ObservationDao; any other Repository makes that cast fail inside its
   * try, so it reports an error and sends nothing.
   */
  public Repository<Observation> observationDao;
  
  public Observation getObservation(int id) {
    try {
      return this.observationDao.get(id);
    } catch (Exception exception) {
      reportError("Erro ao recuperar a observação!", exception);
    } 
    // Reached only after a failed lookup has been reported.
    return null;
  }
  
  /**
   * Sends the pending observations. When {@code clearAfterSend} is set, all stored
   * observations are deleted afterwards; otherwise each sent one is marked as expired.
   */
  @SuppressLint({"SimpleDateFormat"})
  public void sendPending(boolean clearAfterSend) throws ColaboradorException, SyncException {
    this.showOnUi = false;
    List<Observation> observations;
    try {
      observations = ((ObservationDao)this.observationDao).findByStatus(Observation.ObservationCodes.pendingCode.charValue());
    } catch (Exception exception) {
      reportError("Erro ao recuperar todas as observações pendentes!", exception);
      observations = null;
    } 
    // A failed lookup ends the call quietly after reporting, before any connection is used.
    if (observations == null)
      return; 
    DatabaseConnection connection = AppPreferences.getConnectionConfig(this.context);
    try {
      SalesClient salesClient = new SalesClient(connection);
      for (Observation observation : observations) {
        String str;
        // A missing date is sent as an empty string; otherwise it is formatted as two-digit day,
        // two-digit month and four-digit year.
        str = "";
        if (observation.date != null) {
          str = new SimpleDateFormat("dd/MM/yyyy").format(observation.date);
        } 
        salesClient.setNovaObs(observation.code, str, observation.note);
        // Marking follows each send, so if setNovaObs throws midway, earlier observations stay
        // expired and later ones stay pending.
        if (!clearAfterSend) {
          observation.status = Observation.ObservationCodes.expiredCode;
          updateObservation(observation);
        } 
      } 
      // This deletes every stored observation, not only the ones just sent.
      if (clearAfterSend)
        try {
          this.observationDao.clear();
        } catch (Exception exception) {
          reportError("Erro ao deletar todas as observações!", exception);
        }  
    } finally {
      // Runs even when a send throws, so the session never outlives this call.
      connection.session = null;
    } 
  }
  
  public boolean addObservation(Observation observation) {
    if (observation == null)
      return false; 
    try {
      // Succeeds only when insert returns a positive value.
      return (this.observationDao.insert(observation) > 0L)? true : false;
    } catch (Exception exception) {
      reportError("Erro ao adicionar a observação!", exception);
      return false;
    } 
  }
  
  public ObservationService(Context context) {
    super(context);
    this.observationDao = new ObservationDao(context);
  }
  
  public void updateObservation(Observation observation) {
    if (observation == null)
      return; 
    try {
      this.observationDao.update(observation);
    } catch (Exception exception) {
      reportError("Erro ao alterar a observação!", exception);
    } 
  }
}
