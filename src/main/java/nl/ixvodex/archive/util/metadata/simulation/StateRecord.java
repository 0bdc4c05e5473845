/*
 * Holds one module state's time, module instance id and ensemble id. The full constructor turns a
 * null ensemble id into main, the reverse of the writer's mapping.
 */
package nl.ixvodex.archive.util.metadata.simulation;

public class StateRecord {
  private long stateTime;
  private String moduleInstanceId;
  private String ensembleId;

  public StateRecord() {
  }

  public StateRecord(long stateTime, String moduleInstanceId, String ensembleId) {
    this.stateTime = stateTime;
    this.moduleInstanceId = moduleInstanceId;
    this.ensembleId = ensembleId == null ? "main" : ensembleId;
  }

  public String getEnsembleId() {
    return ensembleId;
  }

  public long getStateTime() {
    return stateTime;
  }

  public String getModuleInstanceId() {
    return moduleInstanceId;
  }
}
