// Components: widgets, geometry, colours and the input that becomes AWT events.
#include "evmawt.h"

bool appEvent(QObject *, QEvent *) { return false; }
