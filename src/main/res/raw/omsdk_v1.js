// Placeholder for the OM SDK service script, which is not shipped here; the OM SDK stand-in under stubs/ takes it as text.
