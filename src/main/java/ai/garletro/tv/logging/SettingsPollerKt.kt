package ai.garletro.tv.logging
