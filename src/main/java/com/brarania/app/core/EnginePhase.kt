package com.brarania.app.core

/** Этап прогона. */
enum class EnginePhase { FETCHING, CHECKING, DONE }
