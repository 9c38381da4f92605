package org.elvevel.hb

internal object HBQueriesLogMaxIdClosure2 : Function1<Long?, LogMaxId> {
  override fun invoke(_value: Long?): LogMaxId = LogMaxId(_value)
}
