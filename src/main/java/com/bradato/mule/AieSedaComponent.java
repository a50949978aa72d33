package com.bradato.mule;

import com.bradato.platform.PlatformComponent;

import org.mule.config.PoolingProfile;
import org.mule.impl.MuleDescriptor;
import org.mule.impl.model.seda.SedaComponent;
import org.mule.impl.model.seda.SedaModel;
import org.mule.umo.UMOException;
import org.mule.util.ObjectPool;

/**
 * The bus stage hosting one workflow component: a pool of component instances, fed by the
 * receivers of the component's endpoints. Each instance is a {@link PlatformComponent}.
 */
public class AieSedaComponent extends SedaComponent {
  private static final long serialVersionUID = 1L;

  /**
   * The description of a stage: the bus descriptor plus the chain of filters incoming messages
   * pass before they reach the component.
   */
  public static class Descriptor extends MuleDescriptor {
    private AieMessageProcessorFilter filter = null;

    public Descriptor(String name) {
      super(name);
    }

    /** @return the first filter of the chain, or null if messages go straight to the component */
    public AieMessageProcessorFilter getFilter() {
      return filter;
    }

    public void setFilter(AieMessageProcessorFilter filter) {
      this.filter = filter;
    }
  }

  /**
   * Volatile so threads other than the starting one see the measured time.
   */
  private volatile long startTime = 0L;
  /**
   * Transient: the cached component is not serialized and is looked up again after reading.
   */
  private transient Object instance = null;

  public AieSedaComponent(MuleDescriptor descriptor, SedaModel model) {
    super(descriptor, model);
  }

  /**
   * @return the description of the stage
   */
  @Override
  public Descriptor getDescriptor() {
    return (Descriptor) descriptor;
  }

  /** Starts the stage unless it runs already. */
  @Override
  protected void start(boolean startPaused) throws UMOException {
    // Keeps a running stage from being started a second time.
    if (!isStarted()) {
      super.start(startPaused);
    }
  }

  @Override
  public void doStart() throws UMOException {
    long start = System.currentTimeMillis();
    super.doStart();
    // Only the time spent in super.doStart() is measured.
    startTime = System.currentTimeMillis() - start;
  }

  /**
   * @return how many milliseconds the stage took to start its component instances, or 0 if it has
   *         not started
   */
  public long getStartTime() {
    return startTime;
  }

  /**
   * @return the pool of component instances, or null when pooling is disabled and one instance
   *         serves every message
   */
  public ObjectPool getProxyPool() {
    return proxyPool;
  }

  /**
   * @return the largest number of component instances that may work at once
   */
  public int getMaxActive() {
    PoolingProfile profile = descriptor.getPoolingProfile();
    // Without a pooling profile one instance does all the work.
    return profile == null ? 1 : profile.getMaxActive();
  }

  /**
   * @return the component of this stage; it is looked up once and then kept
   */
  @Override
  public synchronized Object getInstance() throws UMOException {
    if (instance == null) {
      instance = super.getInstance();
    }
    return instance;
  }

  @Override
  protected void doDispose() {
    super.doDispose();
    // Cleared so that a later getInstance() looks the component up again.
    instance = null;
  }
}
