/*
 * On its own thread, adds a status row to the owner and then runs service discovery.
 */
package app.ui;

final class ServiceSearchThread extends Thread {

    private ServiceList owner;

    ServiceSearchThread(ServiceList owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.append("Looking for service", null);
        ServiceList.discoverService(this.owner);
    }
}
