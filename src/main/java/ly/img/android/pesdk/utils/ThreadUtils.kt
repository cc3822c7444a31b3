package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import ly.img.android.opengl.egl.GLThread
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands work to the main thread and to the worker, on which tasks with the same id run one after
 * another while tasks with different ids may run side by side.
 */
object ThreadUtils {

  /** A task for the main thread: [invoke] runs it at once on the main thread, else posts it there. */
  abstract class MainThreadRunnable : Runnable {
    operator fun invoke() {
      if (thisIsUiThread()) run() else postToMainThread(this)
    }
  }

  /** A worker task: [invoke] hands it to the worker, a direct [run] runs it on the calling thread. */
  abstract class ThreadRunnable(val id: String) : Runnable {
    operator fun invoke() = worker.addTask(this)
  }

  /** Every hand-off runs, after the tasks with the same name that are already queued. */
  abstract class SequencedThreadRunnable(name: String) : ThreadRunnable(name)

  /** A hand-off replaces the tasks with the same id that still wait, so only the latest runs. */
  abstract class ReplaceThreadRunnable(id: String) : ThreadRunnable(id)

  class SequenceRunnable(name: String, private val block: () -> Unit) : SequencedThreadRunnable(name) {
    override fun run() = block()
  }

  class Worker internal constructor() {
    private val threadCount = AtomicInteger()
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
      Thread(runnable, "ImgLyWorker-${threadCount.incrementAndGet()}").also { it.isDaemon = true }
    }
    // The waiting tasks of each id that has a task queued or running.
    private val queues = HashMap<String, ArrayDeque<ThreadRunnable>>()

    fun addTask(task: ThreadRunnable) {
      synchronized(queues) {
        val queue = queues[task.id]
        if (queue == null) {
          queues[task.id] = ArrayDeque()
          executor.execute { runQueue(task) }
        } else {
          if (task is ReplaceThreadRunnable) queue.clear()
          queue.add(task)
        }
      }
    }

    private fun runQueue(first: ThreadRunnable) {
      var task: ThreadRunnable? = first
      while (task != null) {
        val current: ThreadRunnable = task
        try {
          current.run()
        } catch (e: Throwable) {
          // The rest of the queue goes on in another thread; this one ends with the error.
          next(current)?.let { executor.execute { runQueue(it) } }
          throw e
        }
        task = next(current)
      }
    }

    private fun next(done: ThreadRunnable): ThreadRunnable? = synchronized(queues) {
      val queue = queues[done.id]
      queue?.poll() ?: run {
        queues.remove(done.id)
        null
      }
    }
  }

  /** Lets a thread wait, spinning, for a result that another thread delivers. */
  class HotWaitThreadSync {
    @Volatile
    private var isDone = true
    @Volatile
    private var result: Any? = null

    fun startJob() {
      result = null
      isDone = false
    }

    fun jobDone(result: Any?) {
      this.result = result
      isDone = true
    }

    fun waitForJob(): Any? {
      while (!isDone) Thread.yield()
      return result
    }
  }

  private val worker = Worker()

  /** The render thread with the editor's GL context, started on first use. */
  @JvmStatic
  val glRender: GLThread
    get() = GLThread.obtain()

  @JvmStatic
  fun getGlRenderIfExists(): GLThread? = GLThread.getIfExists()

  @JvmStatic
  fun acquireGlRender() {
    GLThread.acquire()
  }

  @JvmStatic
  fun saveReleaseGlRender() = GLThread.release()

  @JvmStatic
  fun getWorker(): Worker = worker

  @JvmStatic
  fun thisIsUiThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

  /** Queues [runnable] on the main thread, also when called from it, so it runs after the current work. */
  @JvmStatic
  fun runOnMainThread(runnable: Runnable) = postToMainThread(runnable)

  @JvmStatic
  fun postToMainThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }

  /** Runs [block] on the main thread and waits for its result. */
  @JvmStatic
  fun <T> syncWithMainThread(block: () -> T): T {
    if (thisIsUiThread()) return block()
    val task = FutureTask(Callable { block() })
    postToMainThread(task)
    try {
      return task.get()
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }
}
