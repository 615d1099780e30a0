/*
 * One-shot latch that hands a boolean from the UI thread to a waiting thread. The first setReady
 * fixes the value and wakes any waiter, and later calls are ignored. Every method shares the
 * object's lock, so if setReady runs first, waitForReady sees resolved and returns without
 * waiting.
 */
package jp.obnotia.vampcocos2dx;

class IsReadyObject {
  private boolean ready = false;
  private boolean resolved = false;
  private boolean waiting = false;

  synchronized public void setReady(boolean ready) {
    if(resolved) return;

    this.ready = ready;
    this.resolved = true;

    if(waiting)
      this.notifyAll();
  }

  synchronized public boolean isReady() {
    return this.ready;
  }

  synchronized  public void waitForReady() {
    if(!this.resolved) {
      try {
        this.waiting = true;
        this.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
