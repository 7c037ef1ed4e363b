/*
 * Keeps a static registry of numbered locks, each wrapping a one-permit semaphore so that one
 * holder passes at a time. getLock registers a new lock for a negative id; for any other id it
 * returns the registered lock with that id, or null. lock/unlock and acquire/release do the same
 * acquire and release, and the second pair also logs to standard output.
 */
package tool;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class SpringLock {
    
    private static ArrayList<SpringLock> instances = new ArrayList<SpringLock>();
    
    private int lockId;
    private Semaphore semaphore;
    
    private SpringLock(int lockId){
        this.lockId = lockId;
        semaphore = new Semaphore(1);
    }
    
    // a negative id creates a new lock with the next free id, otherwise an existing lock is looked up
    public static SpringLock getLock(int id){
        if(id < 0){
            SpringLock tmp = null;
            if(instances.size() == 0){
                id = 0;
            }else{
                tmp = instances.get(instances.size()-1);
                // New ids grow from the lock added last, so with locks 0 and 1 registered the new
                // one gets 2.
                id  = tmp.lockId + 1;
            }
            tmp = new SpringLock(id);
            instances.add(tmp);
            return tmp;
        }else{
            return find(id);
        }
    }
    
    private static SpringLock find(int id){
        for(int i = 0; i < instances.size(); i++){
            SpringLock tmp = instances.get(i);
            if(tmp.lockId== id){
                return tmp;
            }
        }
        return null;
    }
    
    public void lock(){
        // If the wait is interrupted, the trace is printed and the method returns without holding
        // the permit.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public void unlock(){
        semaphore.release();
    }
    
    public void acquire() {
        try {
            semaphore.acquire();
            System.out.println("Sig Acquired!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void release() {
        semaphore.release();
        System.out.println("Sig Released!");
    }
}
