package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.Settings

/**
 * The undo and redo history of the editor, in levels: level 0 is the main menu's, and each tool
 * keeps the steps made inside it one level above the tool it was opened from. A step holds the
 * states of the settings that the tool names ([Settings.SaveState]s); undo and redo restore them.
 */
open class HistoryState : ImglyState() {

  object Event {
    private const val CLASS = "HistoryState"

    /** Dispatched when a step was saved or a level changed. */
    const val HISTORY_CREATED = "$CLASS.HISTORY_CREATED"
    const val UNDO = "$CLASS.UNDO"
    const val REDO = "$CLASS.REDO"
  }

  /** One step: the states of some settings models. */
  private class Step(val states: LinkedHashMap<Class<*>, Settings.SaveState>)

  /** The steps of a level and the one that matches the settings now. */
  private class Level {
    val steps = ArrayList<Step>()
    var current = -1
  }

  private val levels = HashMap<Int, Level>()

  private fun level(historyLevel: Int) = levels.getOrPut(historyLevel) { Level() }

  @Suppress("UNCHECKED_CAST")
  private fun model(type: Class<*>) = getStateModel(type as Class<Settings<*>>)

  private fun createStep(settings: Array<out Class<*>>) =
    Step(LinkedHashMap<Class<*>, Settings.SaveState>().apply {
      settings.forEach { put(it, model(it).createSaveState()) }
    })

  fun hasUndoState(historyLevel: Int): Boolean = synchronized(levels) { (levels[historyLevel]?.current ?: 0) > 0 }

  fun hasRedoState(historyLevel: Int): Boolean = synchronized(levels) {
    levels[historyLevel]?.let { it.current < it.steps.size - 1 } ?: false
  }

  /**
   * Saves the state of [settings] as a new step of [historyLevel], after the current one; steps
   * that could be redone are dropped. Nothing is saved if nothing changed since the current step.
   */
  fun save(historyLevel: Int, settings: Array<out Class<*>>) {
    synchronized(levels) {
      val level = level(historyLevel)
      val step = createStep(settings)
      // A tool's first step follows the state it was opened in (the level below), so it can be undone.
      if (level.steps.isEmpty()) levels[historyLevel - 1]?.let { it.steps.getOrNull(it.current) }?.let { opened ->
        level.steps.add(Step(LinkedHashMap(opened.states.filterKeys { it in settings })))
        level.current = 0
      }
      val current = level.steps.getOrNull(level.current)
      if (current != null && step.states.all { (type, state) -> current.states[type] == state }) return
      while (level.steps.size > level.current + 1) level.steps.removeAt(level.steps.size - 1)
      level.steps.add(step)
      level.current = level.steps.size - 1
    }
    dispatchEvent(Event.HISTORY_CREATED)
  }

  /**
   * Replaces the current step of [historyLevel] by the state of [settings] now, so changes not
   * saved yet can be redone after an undo. An empty level gets it as its first step.
   */
  fun update(historyLevel: Int, settings: Array<out Class<*>>) {
    synchronized(levels) {
      val level = level(historyLevel)
      val step = createStep(settings)
      if (level.current < 0) {
        level.steps.add(step)
        level.current = 0
      } else {
        level.steps[level.current].states.putAll(step.states)
      }
    }
  }

  /**
   * Makes every step of [historyLevel] hold a state of each of [settings]: a level without steps
   * gets the state now as its first step, and steps made before a model was tracked get its state
   * now, which is the state it had then.
   */
  fun updateMissingStates(historyLevel: Int, settings: Array<out Class<*>>) {
    val created = synchronized(levels) {
      val level = level(historyLevel)
      if (level.steps.isEmpty()) {
        level.steps.add(createStep(settings))
        level.current = 0
        true
      } else {
        settings.forEach { type ->
          if (level.steps.any { type !in it.states }) {
            val state = model(type).createSaveState()
            level.steps.forEach { it.states.putIfAbsent(type, state) }
          }
        }
        false
      }
    }
    if (created) dispatchEvent(Event.HISTORY_CREATED)
  }

  fun undo(historyLevel: Int) {
    val step = synchronized(levels) {
      val level = levels[historyLevel]?.takeIf { it.current > 0 } ?: return
      level.steps[--level.current]
    }
    revertTo(step)
    dispatchEvent(Event.UNDO)
  }

  fun redo(historyLevel: Int) {
    val step = synchronized(levels) {
      val level = levels[historyLevel]?.takeIf { it.current < it.steps.size - 1 } ?: return
      level.steps[++level.current]
    }
    revertTo(step)
    dispatchEvent(Event.REDO)
  }

  /**
   * Restores the state in which the tool of [historyLevel] was opened: the current step of the
   * level below, or else the first step of the level itself.
   */
  fun revertToInitial(historyLevel: Int) {
    val step = synchronized(levels) {
      levels[historyLevel - 1]?.let { it.steps.getOrNull(it.current) }
        ?: levels[historyLevel]?.steps?.firstOrNull()
    } ?: return
    revertTo(step)
  }

  /** Drops the steps of [historyLevel] and of every level above it. */
  fun removeAll(historyLevel: Int) {
    synchronized(levels) { levels.keys.removeAll { it >= historyLevel } }
    dispatchEvent(Event.HISTORY_CREATED)
  }

  /** A new source makes every saved state meaningless. */
  fun onSourceInfoChanged() {
    synchronized(levels) { levels.clear() }
    dispatchEvent(Event.HISTORY_CREATED)
  }

  private fun revertTo(step: Step) {
    step.states.forEach { (type, state) ->
      val settings = model(type)
      if (settings.createSaveState() != state) {
        settings.revertState(state)
      }
    }
  }
}
