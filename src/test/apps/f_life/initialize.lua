events = {}
