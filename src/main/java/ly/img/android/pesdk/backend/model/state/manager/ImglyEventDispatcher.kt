/*
 * Routes named events to registered objects. register looks up a merged table of event calls for
 * the object's class, gathered from generated accessors for that class and its superclasses, and
 * wraps the object. It then adds the wrapper to one EventCaller per event name, as a sync,
 * main-thread or worker-thread call. triggerEventCall records the event name in initStates and
 * asks that event's EventCaller to call all its wrappers. The per-class tables live in the
 * companion and are shared by all dispatchers, while EventCallers and wrappers belong to one
 * dispatcher.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.sdk.IMGLYEventAccessors

/**
 * Event dispatcher for all events
 */
class ImglyEventDispatcher constructor(private val stateHandler: StateHandler) : EventHandlerInterface {

    override fun register(obj: Any) {
        val targetClass = obj.javaClass
        // The class table is fetched before eventAccessorLock is taken and is guarded only by the
        // companion's own read/write lock.
        val eaCollection = getEventInterfaceCollection(targetClass)
        eventAccessorLock.withLock {
            var eventCallWrapper = registeredWrappers[obj]
            // A repeated register of an object already in registeredWrappers does nothing, so its
            // wrapper is never added twice to any EventCaller.
            if (eventCallWrapper == null) {
                eventCallWrapper =
                    EventCallWrapper(obj, eaCollection, initStates, stateHandler)

                // Each event key in a table gets the same wrapper, so one wrapper can sit in
                // several EventCallers and in more than one of the three lists.
                for (event in eaCollection.synchronyCalls.keys) {
                    val callList = getEventCaller(event)
                    callList.addSyncCall(eventCallWrapper)
                }
                for (event in eaCollection.mainThreadCalls.keys) {
                    val callList = getEventCaller(event)
                    callList.addMainCall(eventCallWrapper)
                }
                for (event in eaCollection.workerThreadCalls.keys) {
                    val callList = getEventCaller(event)
                    callList.addWorkCall(eventCallWrapper)
                }

                // WeakHashMap compares keys with equals and holds them weakly, so two equal
                // objects share one wrapper, and an object dropped without unregister stops being
                // a key.
                registeredWrappers[obj] = eventCallWrapper
            }
        }
    }

    /**
     * This fair lock grants access in arrival order and serializes register against unregister.
     */
    private val eventAccessorLock = ReentrantLock(true)
    /**
     * This holds the names of events triggered so far. The same set is handed to every wrapper,
     * and writes to it synchronize on the set itself.
     */
    private val initStates = HashSet<String>()
    /**
     * One EventCaller per event name, created on first use and read or written only under
     * eventCallerLock.
     */
    private val eventCallerList: HashMap<String, EventCaller> = hashMapOf()
    private val eventCallerLock = ReentrantReadWriteLock()

    private val registeredWrappers = WeakHashMap<Any, EventCallWrapper>()
    override fun unregister(obj: Any) {
        eventAccessorLock.withLock {
            // A null from remove means the object was never registered or was already removed. The
            // return leaves unregister, and withLock still releases the lock.
            val eventCallWrapper = registeredWrappers.remove(obj) ?: return
            eventCallWrapper.releaseInstance()
        }
    }

    private fun getEventCaller(event: String): EventCaller {
        var eventCaller: EventCaller? = null
        // The read lock is released before the write lock is taken, because a
        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock.
        eventCallerLock.readLock().withLock {
            eventCaller = eventCallerList[event]
        }
        if (eventCaller == null) {
            eventCallerLock.write {
                // The map is checked again under the write lock, since another thread may have
                // created this EventCaller between the two locks.
                eventCaller = eventCallerList[event]
                if (eventCaller == null) {
                    eventCaller = EventCaller(event)
                    eventCallerList[event] = eventCaller!!
                }
            }
        }
        return eventCaller!!
    }

    override fun triggerEventCall(event: String, isRevert: Boolean) {
        // The name is recorded before callAll, so initStates already holds it while the callers
        // run.
        synchronized(initStates) { initStates.add(event) }

        getEventCaller(event).callAll(isRevert)
    }

    private fun getEventInterfaceCollection(instanceClass: Class<*>): EventAccessorCollection {
        var collection: EventAccessorCollection? = null
        // This uses the same double-checked pattern as getEventCaller, but the cache is static, so
        // each class is merged once for all dispatchers.
        eventAccessorCollectionLock.readLock().withLock {
            collection = eventWrapperCollections[instanceClass]
        }

        if (collection == null) {
            eventAccessorCollectionLock.write {
                collection = eventWrapperCollections[instanceClass]
                if (collection == null) {
                    collection = EventAccessorCollection(instanceClass)
                    eventWrapperCollections[instanceClass] = collection!!
                }
            }
        }

        return collection!!
    }

    companion object {
        private val eventAccessorCollectionLock = ReentrantReadWriteLock()
        private val eventWrapperCollections = HashMap<Class<*>, EventAccessorCollection>()
        /**
         * The unchecked cast treats the generated accessor table as keyed by class.
         */
        private var eventWrapper: HashMap<Class<*>, EventAccessorInterface>

        init {
            try {
                eventWrapper = IMGLYEventAccessors.eventWrapper as HashMap<Class<*>, EventAccessorInterface>
            } catch (e: NoClassDefFoundError) {
                // Any NoClassDefFoundError from the generated classes fails class initialization
                // with the boxed message below.
                throw genClassNotFound()
            }
        }

        @JvmStatic
        public fun init(settingsHolder: SettingsHolderInterface) {
            try {
                // The settings holder is passed on to the generated accessors, and a missing
                // generated class is reported the same way.
                IMGLYEventAccessors.init(settingsHolder)
            } catch (e: NoClassDefFoundError) {
                throw genClassNotFound()
            }
        }

        /**
         * Show a helpfull error message
         */
        private fun genClassNotFound(): RuntimeException {
            return RuntimeException("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\n\u2502 Unable to find autogenerated SDK classes!                             \u2502 \n\u2502 This might be due to some Gradle mis-configuration.                   \u2502\n\u2502 Please follow our Getting Started guide to properly setup the SDK.    \u2502\n\u2502 If this issue persists,                                               \u2502\n\u2502 please contact Support with information about your project structure. \u2502\n\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518")
        }
    }

    /**
     * Collection of events of a class and all its superclasses
     */
    class EventAccessorCollection(
        instanceClass: Class<*>
    ) : EventAccessorInterface {

        override lateinit var initCall: Call

        override val synchronyCalls: HashMap<String, Call> = hashMapOf()
        override val mainThreadCalls: HashMap<String, Call> = hashMapOf()
        override val workerThreadCalls: HashMap<String, Call> = hashMapOf()

        init {

            var hasInit = false

            instanceClass.let {
                var currentClass: Class<*> = it
                // The loop walks from the concrete class up through its superclasses and stops
                // when the simple name is Object or Any.
                while (currentClass.simpleName != "Object" && currentClass.simpleName != "Any") {
                    val eai: EventAccessorInterface? = eventWrapper[currentClass]
                    if (eai != null) {
                        // Only the first class found that has an accessor supplies initCall, so
                        // the most-derived one wins.
                        if (!hasInit) {
                            initCall = eai.initCall
                            hasInit = true
                        }

                        for ((key, value) in eai.synchronyCalls) {
                            // Keys are only filled while absent. If B extends A and both map event
                            // X, B's call is met first and kept, and A's is skipped.
                            if (synchronyCalls[key] == null) {
                                // The tables hold Calls under any type; the entries are cast back.
                                synchronyCalls[key] = value as Call
                            }
                        }
                        for ((key, value) in eai.mainThreadCalls) {
                            if (mainThreadCalls[key] == null) {
                                // The tables hold Calls under any type; the entries are cast back.
                                mainThreadCalls[key] = value as Call
                            }
                        }
                        for ((key, value) in eai.workerThreadCalls) {
                            if (workerThreadCalls[key] == null) {
                                // The tables hold Calls under any type; the entries are cast back.
                                workerThreadCalls[key] = value as Call
                            }
                        }
                    }
                    // Classes without an accessor are passed over, so an accessor on any ancestor
                    // still contributes its calls.
                    currentClass = currentClass.superclass
                }

            }
            // If no class in the chain has an accessor, the tables stay empty and initCall falls
            // back to DefaultInitCall.
            if (!hasInit) {
                initCall = DefaultInitCall()
            }
        }
    }
}
