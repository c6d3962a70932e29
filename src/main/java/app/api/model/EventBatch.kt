/*
 * Wraps a list of analytics events so they travel as one batch.
 */
package app.api.model

import app.analytics.event.Event

class EventBatch(val events: List<Event>)
